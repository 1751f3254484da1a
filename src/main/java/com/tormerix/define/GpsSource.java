/*
 * Holds one location result read from an Intent's string extras. Text fields stay as Strings,
 * while three numeric codes are parsed to int. initGps copies each extra into its field through
 * the setter, and the getters and toString then expose the stored values. A new instance has null
 * strings and zero ints until initGps or the setters fill it; calling initGps again overwrites the
 * fields.
 */
package com.tormerix.define;

import android.content.Intent;

public class GpsSource {
    /**
     * Coordinates, time and radius are stored as the raw extra strings, with no parsing or range
     * check, so an absent extra leaves null.
     */
    private String latitude;// 纬度
    private String lontitude;// 经度
    private String time;// 定位时间
    private String radius; // 精度

    private String msg; // 错误信息
    private String describe;
    private String addr;
    /**
     * initGps sets this to 9999 when the errorCode extra is absent; compare the value with the
     * GpsErrorCode constants.
     */
    private int errorCode;
    private String locationType;

    private int CountryCode;// 国家码
    private String Country; // 国家名称
    private String province; // 省名称
    private int CityCode;// 城市码
    private String city; // 城市名称
    private String District; // 区县名称
    private String Street; // 街道信息
    private String addrDescribe; // 地址描述
    private String Poi; // 兴趣点

    public GpsSource() {
    }

    /**
     * Reads the extras in a fixed order inside one try block. If a numeric extra is present but is
     * not an integer, Integer.parseInt throws, every setter after that point is skipped, and those
     * fields keep their previous values; the catch only prints the stack trace. A null intent
     * fails at the first getStringExtra in the same way and changes nothing.
     */
    public void initGps(Intent intent) {
        try {
            String counttry, addr, locationType;
            String tmp;

            // addr and Country are read here but stored only after the numeric parses. Example: a
            // countryCode of "CN" throws before setCountry and setAddr run, so both stay unset
            // even though they were read.
            addr = intent.getStringExtra("addr");
            locationType = intent.getStringExtra("locationType"); // 定位方式
            setLocationType(locationType);
            counttry = intent.getStringExtra("Country"); // 国家名称
            setLatitude(intent.getStringExtra("latitude")); // 纬度
            setLontitude(intent.getStringExtra("lontitude")); // 经度
            setTime(intent.getStringExtra("time")); // 定位时间
            setRadius(intent.getStringExtra("radius")); // 精度
            setMsg(intent.getStringExtra("msg"));
            // 缺失的数值字段以9999代替
            tmp = intent.getStringExtra("errorCode");
            // Only null is replaced. Example: with no errorCode extra, tmp becomes "9999" and
            // errorCode becomes 9999; an extra of "63" gives 63.
            tmp = (tmp == null ? "9999" : tmp);
            setErrorCode(Integer.parseInt(tmp)); // 错误码
            // Extra keys differ in case from one another and from the field names ("countryCode",
            // "citycode", "Province", "District"). Intent keys are case-sensitive, so senders must
            // use these exact spellings.
            tmp = intent.getStringExtra("countryCode");
            tmp = (tmp == null ? "9999" : tmp);
            setCountryCode(Integer.parseInt(tmp)); // 国家码
            setCountry(counttry);
            tmp = intent.getStringExtra("citycode");
            tmp = (tmp == null ? "9999" : tmp);
            setCityCode(Integer.parseInt(tmp)); // 城市码
            setCity(intent.getStringExtra("city")); // 城市名称
            setDistrict(intent.getStringExtra("District")); // 区县
            setStreet(intent.getStringExtra("Street")); // 街道信息
            setAddr(addr); // 城市详细地址
            setProvince(intent.getStringExtra("Province")); // 省(或直辖市)
            // The key "Describe" with a capital D fills addrDescribe, while the lower-case
            // "describe" read next fills describe; they are two distinct extras.
            setAddrDescribe(intent.getStringExtra("Describe"));
            setPoi(intent.getStringExtra("Poi"));
            setDescribe(intent.getStringExtra("describe"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public String getLocationType() {
        return locationType;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLontitude() {
        return lontitude;
    }

    public void setLontitude(String lontitude) {
        this.lontitude = lontitude;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        // Builds a one-line dump of all eighteen fields. Null strings appear as "null" through
        // concatenation, and the error code is labelled "errorCodes", which any log parsing must
        // match.
        return "GpsSource [latitude=" + latitude + ", lontitude=" + lontitude
                + "," + "locationType=" + locationType + ", time=" + time + ", "
                + "radius=" + radius + ", errorCodes=" + errorCode
                + ", CountryCode=" + CountryCode + "," + " Country=" + Country
                + ", province=" + province + ", CityCode=" + CityCode
                + ", city=" + city + ", District=" + District + ", Street="
                + Street + ", addr=" + addr + ", addrDescribe=" + addrDescribe
                + ", Poi=" + Poi + ", describe=" + describe + ", msg=" + msg
                + "]";
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int error_code) {
        this.errorCode = error_code;
    }

    public int getCountryCode() {
        return CountryCode;
    }

    public void setCountryCode(int countryCode) {
        CountryCode = countryCode;
    }

    public String getCountry() {
        return Country;
    }

    public void setCountry(String country) {
        Country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public int getCityCode() {
        return CityCode;
    }

    public void setCityCode(int cityCode) {
        CityCode = cityCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return District;
    }

    public void setDistrict(String district) {
        District = district;
    }

    public String getStreet() {
        return Street;
    }

    public void setStreet(String street) {
        Street = street;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getAddrDescribe() {
        return addrDescribe;
    }

    /**
     * Although the parameter is named describe, this writes addrDescribe, not the describe field.
     */
    public void setAddrDescribe(String describe) {
        this.addrDescribe = describe;
    }

    public String getPoi() {
        return Poi;
    }

    public void setPoi(String poi) {
        Poi = poi;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }
}
