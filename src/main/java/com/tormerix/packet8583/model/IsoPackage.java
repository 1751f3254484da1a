/*
 * An ArrayList of IsoField in wire order that also records whether the bitmap is 64 or 128 bits,
 * finds fields by id, counts checked fields and copies itself deeply.
 */
package com.tormerix.packet8583.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The fields of one message layout, in wire order
 */
public class IsoPackage extends ArrayList<IsoField> implements Serializable {

	private static final long serialVersionUID = 1L;
	//位图为64位时为真，否则为128位
	private boolean bit64 = true;

	public IsoField getIsoField(String id) {
		for (IsoField field : this) {
			// Calling equals on the argument makes a null id throw NullPointerException; with
			// repeated ids the first one wins.
			if (id.equals(field.getId())) {
				return field;
			}
		}
		return null;
	}

	public boolean isBit64() {
		return bit64;
	}

	public void setBit64(boolean bit64) {
		this.bit64 = bit64;
	}

	public int getCheckedSize() {
		int size = 0;
		for (IsoField field : this) {
			if (field.isChecked()) {
				size++;
			}
		}
		return size;
	}

	/**
	 * Copy through serialisation, children included
	 */
	public IsoPackage deepClone() throws IOException, ClassNotFoundException {
		// Every IsoField and child reachable from the list must be Serializable, or writeObject
		// throws NotSerializableException.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(this);
		oos.close();
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
		return (IsoPackage) ois.readObject();
	}
}
