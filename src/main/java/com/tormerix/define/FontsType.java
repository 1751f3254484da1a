/*
 * Declares a closed set of font file names as String constants and ties them to a source-only
 * @StringDef annotation. Lint then checks any String marked @FontsType against exactly these
 * values. Each value is a bare file name with its extension; nothing here loads a font or checks
 * that the file exists. Adding a font means adding both the constant and its entry in the
 * @StringDef list.
 */
package com.tormerix.define;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        FontsType.AndroidClock,
        FontsType.AndroidClock_Highlight,
        FontsType.AndroidClock_Solid,
        FontsType.AndroidEmoji,
        FontsType.Clockopia,
        FontsType.DroidNaskh_Regular,
        FontsType.DroidNaskhUI_Regular,
        FontsType.DroidSansArmenian,
        FontsType.DroidSansEthiopic_Regular,
        FontsType.DroidSansFallback,
        FontsType.DroidSansGeorgian,
        FontsType.DroidSansHebrew_Bold,
        FontsType.DroidSansHebrew_Regular,
        FontsType.DroidSansMono,
        FontsType.DroidSerif_Bold,
        FontsType.DroidSerif_BoldItalic,
        FontsType.DroidSerif_Italic,
        FontsType.DroidSerif_Regular,
        FontsType.MTLmr3m,
        FontsType.NanumGothic,
        FontsType.NotoColorEmoji,
        FontsType.NotoSansBengali_Bold,
        FontsType.NotoSansBengali_Regular,
        FontsType.NotoSansBengaliUI_Bold,
        FontsType.NotoSansBengaliUI_Regular,
        FontsType.NotoSansDevanagari_Bold,
        FontsType.NotoSansDevanagari_Regular,
        FontsType.NotoSansDevanagariUI_Bold,
        FontsType.NotoSansDevanagariUI_Regular,
        FontsType.NotoSansKannada_Bold,
        FontsType.NotoSansKannada_Regular,
        FontsType.NotoSansKannadaUI_Bold,
        FontsType.NotoSansKannadaUI_Regular,
        FontsType.NotoSansKhmer_Bold,
        FontsType.NotoSansKhmer_Regular,
        FontsType.NotoSansKhmerUI_Bold,
        FontsType.NotoSansKhmerUI_Regular,
        FontsType.NotoSansLao_Bold,
        FontsType.NotoSansLao_Regular,
        FontsType.NotoSansLaoUI_Bold,
        FontsType.NotoSansLaoUI_Regular,
        FontsType.NotoSansMalayalam_Bold,
        FontsType.NotoSansMalayalam_Regular,
        FontsType.NotoSansMalayalamUI_Bold,
        FontsType.NotoSansMalayalamUI_Regular,
        FontsType.NotoSansSymbols_Regular,
        FontsType.NotoSansTamil_Bold,
        FontsType.NotoSansTamil_Regular,
        FontsType.NotoSansTamilUI_Bold,
        FontsType.NotoSansTamilUI_Regular,
        FontsType.NotoSansTelugu_Bold,
        FontsType.NotoSansTelugu_Regular,
        FontsType.NotoSansTeluguUI_Bold,
        FontsType.NotoSansTeluguUI_Regular,
        FontsType.NotoSansThai_Bold,
        FontsType.NotoSansThai_Regular,
        FontsType.NotoSansThaiUI_Bold,
        FontsType.NotoSansThaiUI_Regular,
        FontsType.Padauk_book,
        FontsType.Padauk_bookbold,
        FontsType.Roboto_Bold,
        FontsType.Roboto_BoldItalic,
        FontsType.RobotoCondensed_Bold,
        FontsType.RobotoCondensed_BoldItalic,
        FontsType.RobotoCondensed_Italic,
        FontsType.RobotoCondensed_Regular,
        FontsType.Roboto_Italic,
        FontsType.Roboto_Light,
        FontsType.Roboto_LightItalic,
        FontsType.Roboto_Regular,
        FontsType.Roboto_Thin,
        FontsType.Roboto_ThinItalic,
        FontsType.simsun
})
@Retention(RetentionPolicy.SOURCE)
public @interface FontsType {

    // Interface fields are implicitly public static final, and each one here is a compile-time
    // constant, which is what lets @StringDef reference them. Values keep the exact letter case of
    // the file names, so a case-sensitive lookup only matches this spelling.
    String AndroidClock = "AndroidClock.ttf";
    // Here the underscore is part of the file name itself. In the _Regular and _Bold style names
    // below, the underscore in the constant stands for a hyphen in the file name, so file names
    // cannot be derived from constant names mechanically.
    String AndroidClock_Highlight = "AndroidClock_Highlight.ttf";
    String AndroidClock_Solid = "AndroidClock_Solid.ttf";
    String AndroidEmoji = "AndroidEmoji.ttf";
    String Clockopia = "Clockopia.ttf";
    // Example of the hyphen rule: DroidNaskh_Regular maps to "DroidNaskh-Regular.ttf", and the UI
    // variant that follows is a separate file of its own.
    String DroidNaskh_Regular = "DroidNaskh-Regular.ttf";
    String DroidNaskhUI_Regular = "DroidNaskhUI-Regular.ttf";
    String DroidSansArmenian = "DroidSansArmenian.ttf";
    String DroidSansEthiopic_Regular = "DroidSansEthiopic-Regular.ttf";
    String DroidSansFallback = "DroidSansFallback.ttf";
    String DroidSansGeorgian = "DroidSansGeorgian.ttf";
    String DroidSansHebrew_Bold = "DroidSansHebrew-Bold.ttf";
    String DroidSansHebrew_Regular = "DroidSansHebrew-Regular.ttf";
    String DroidSansMono = "DroidSansMono.ttf";
    String DroidSerif_Bold = "DroidSerif-Bold.ttf";
    String DroidSerif_BoldItalic = "DroidSerif-BoldItalic.ttf";
    String DroidSerif_Italic = "DroidSerif-Italic.ttf";
    String DroidSerif_Regular = "DroidSerif-Regular.ttf";
    String MTLmr3m = "MTLmr3m.ttf";
    String NanumGothic = "NanumGothic.ttf";
    String NotoColorEmoji = "NotoColorEmoji.ttf";
    // The Noto Sans script families come in groups of four: a plain file and a UI file, each in
    // Bold and Regular. The UI name is a distinct file, not a style flag, so both must be listed
    // if both are used.
    String NotoSansBengali_Bold = "NotoSansBengali-Bold.ttf";
    String NotoSansBengali_Regular = "NotoSansBengali-Regular.ttf";
    String NotoSansBengaliUI_Bold = "NotoSansBengaliUI-Bold.ttf";
    String NotoSansBengaliUI_Regular = "NotoSansBengaliUI-Regular.ttf";
    String NotoSansDevanagari_Bold = "NotoSansDevanagari-Bold.ttf";
    String NotoSansDevanagari_Regular = "NotoSansDevanagari-Regular.ttf";
    String NotoSansDevanagariUI_Bold = "NotoSansDevanagariUI-Bold.ttf";
    String NotoSansDevanagariUI_Regular = "NotoSansDevanagariUI-Regular.ttf";
    String NotoSansKannada_Bold = "NotoSansKannada-Bold.ttf";
    String NotoSansKannada_Regular = "NotoSansKannada-Regular.ttf";
    String NotoSansKannadaUI_Bold = "NotoSansKannadaUI-Bold.ttf";
    String NotoSansKannadaUI_Regular = "NotoSansKannadaUI-Regular.ttf";
    String NotoSansKhmer_Bold = "NotoSansKhmer-Bold.ttf";
    String NotoSansKhmer_Regular = "NotoSansKhmer-Regular.ttf";
    String NotoSansKhmerUI_Bold = "NotoSansKhmerUI-Bold.ttf";
    String NotoSansKhmerUI_Regular = "NotoSansKhmerUI-Regular.ttf";
    String NotoSansLao_Bold = "NotoSansLao-Bold.ttf";
    String NotoSansLao_Regular = "NotoSansLao-Regular.ttf";
    String NotoSansLaoUI_Bold = "NotoSansLaoUI-Bold.ttf";
    String NotoSansLaoUI_Regular = "NotoSansLaoUI-Regular.ttf";
    String NotoSansMalayalam_Bold = "NotoSansMalayalam-Bold.ttf";
    String NotoSansMalayalam_Regular = "NotoSansMalayalam-Regular.ttf";
    String NotoSansMalayalamUI_Bold = "NotoSansMalayalamUI-Bold.ttf";
    String NotoSansMalayalamUI_Regular = "NotoSansMalayalamUI-Regular.ttf";
    // Symbols has only a Regular file, unlike the four-file groups around it.
    String NotoSansSymbols_Regular = "NotoSansSymbols-Regular.ttf";
    String NotoSansTamil_Bold = "NotoSansTamil-Bold.ttf";
    String NotoSansTamil_Regular = "NotoSansTamil-Regular.ttf";
    String NotoSansTamilUI_Bold = "NotoSansTamilUI-Bold.ttf";
    String NotoSansTamilUI_Regular = "NotoSansTamilUI-Regular.ttf";
    String NotoSansTelugu_Bold = "NotoSansTelugu-Bold.ttf";
    String NotoSansTelugu_Regular = "NotoSansTelugu-Regular.ttf";
    String NotoSansTeluguUI_Bold = "NotoSansTeluguUI-Bold.ttf";
    String NotoSansTeluguUI_Regular = "NotoSansTeluguUI-Regular.ttf";
    String NotoSansThai_Bold = "NotoSansThai-Bold.ttf";
    String NotoSansThai_Regular = "NotoSansThai-Regular.ttf";
    String NotoSansThaiUI_Bold = "NotoSansThaiUI-Bold.ttf";
    String NotoSansThaiUI_Regular = "NotoSansThaiUI-Regular.ttf";
    // The lower-case weight suffixes book and bookbold are kept exactly as written in the file
    // names.
    String Padauk_book = "Padauk-book.ttf";
    String Padauk_bookbold = "Padauk-bookbold.ttf";
    String Roboto_Bold = "Roboto-Bold.ttf";
    String Roboto_BoldItalic = "Roboto-BoldItalic.ttf";
    // The RobotoCondensed group sits between Roboto_BoldItalic and Roboto_Italic, matching the
    // order of the @StringDef list rather than plain alphabetical order.
    String RobotoCondensed_Bold = "RobotoCondensed-Bold.ttf";
    String RobotoCondensed_BoldItalic = "RobotoCondensed-BoldItalic.ttf";
    String RobotoCondensed_Italic = "RobotoCondensed-Italic.ttf";
    String RobotoCondensed_Regular = "RobotoCondensed-Regular.ttf";
    String Roboto_Italic = "Roboto-Italic.ttf";
    String Roboto_Light = "Roboto-Light.ttf";
    String Roboto_LightItalic = "Roboto-LightItalic.ttf";
    String Roboto_Regular = "Roboto-Regular.ttf";
    String Roboto_Thin = "Roboto-Thin.ttf";
    String Roboto_ThinItalic = "Roboto-ThinItalic.ttf";
    // This is the only entry with a .ttc extension instead of .ttf, and the only all-lower-case
    // constant name. Code that filters or builds paths by a .ttf suffix would skip it.
    String simsun = "simsun.ttc";
}
