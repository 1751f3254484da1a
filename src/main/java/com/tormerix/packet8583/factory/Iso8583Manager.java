package com.tormerix.packet8583.factory;

import android.content.Context;

import com.tormerix.log.LogUtil;
import com.tormerix.packet8583.exception.Packet8583Exception;
import com.tormerix.packet8583.model.IsoField;
import com.tormerix.packet8583.model.IsoPackage;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.EncodeUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

/**
 * Iso8583Manager, responsible for all related operations, data and operations mainly Xml8583Config and IsoMsgFactory
 */
public class Iso8583Manager
{

	/**
	 * This is the only package the manager works on. It is null only if readXml8583Bean returned
	 * null, and every field method checks this before anything else.
	 */
	private IsoPackage iosPackage = null;
	/**
	 * The context is kept so that the configuration can be read again later by
	 * Load8583XMLconfigByTag and restore8583XMLconfig.
	 */
	private Context context;

	/**
	 * Iso8583Manager instantiates and reads the configuration file into the cache
	 * @param context
	 */
	public Iso8583Manager(Context context){
		this.context = context;
		Xml8583Config myXmlReader = new Xml8583Config(context);
		// The configuration is read once when the object is built. If readXml8583Bean returns
		// null, every later setter and getter throws Packet8583Exception instead of working on
		// fields.
		iosPackage = myXmlReader.readXml8583Bean();
	}

	/**
	 * Clear the values of all fields, variable length fields also get their length reset
	 * @throws UnsupportedEncodingException 
	 */
	public void clean() throws UnsupportedEncodingException
	{
		IsoField field;
		// iosPackage is not checked for null here, unlike in the setters. Calling clean() on an
		// unloaded configuration throws NullPointerException.
		for (Iterator i = iosPackage.iterator(); i.hasNext();)
		{
			field = (IsoField) i.next();
			// Every field is cleared, but only the variable-length types listed below also get
			// their length reset to 0. Fixed-length fields keep their configured length.
			field.clear();
			switch (field.getIsoType())
			{
			case LLVAR:
			case LLLVAR:
			case LLVAR_NUMERIC:
			case LLLVAR_NUMERIC:
			case LLBINARY:
			case LLLBINARY:
			case LLTRACK:
			case LLLTRACK:
				// The lengths of the LL and LLL variants are reset together, whether the field is
				// character, numeric, binary or track. A new variable type added to IsoField must
				// be added to this list, or it will keep its last length after clean().
				field.setLength(0);

				break;
			}

		}
	}
	/**
	 * Setting will not fill the supplementary data
	 * @param id
	 * @param data
	 * @throws Packet8583Exception
	 * @throws UnsupportedEncodingException 
	 */
	public void setBit(int id, String data) throws Packet8583Exception, UnsupportedEncodingException
	{
		if (iosPackage != null)
		{
			// The int overloads turn the id into its decimal text, so 2 looks up "2".
			// Configuration keys written as "02" will not match.
			IsoField isoField = iosPackage.getIsoField(String.valueOf(id));
			// An id that is not in the configuration is ignored without an error, so a mistyped id
			// writes nothing.
			if (isoField != null)
			{
				isoField.setValue(data);
			}
		} else
		{
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Set the field value, and use the specified supplement character
	 * @param id
	 * @param data
	 * @param supplementaryCharacter
	 * @throws Packet8583Exception
	 * @throws UnsupportedEncodingException 
	 */
	public void setBit(int id, String data, String supplementaryCharacter) throws Packet8583Exception, UnsupportedEncodingException
	{
        // The length is checked before iosPackage, so a bad character is reported even on an
        // unloaded package. A null supplementaryCharacter throws NullPointerException here. An
        // empty or multi-character string, for example "00", is rejected with Packet8583Exception.
        if (supplementaryCharacter.length() != 1)
        {
            throw new Packet8583Exception("supplementaryCharacter length is error, should 1");
        }
		if (iosPackage != null)
		{
			IsoField isoField = iosPackage.getIsoField(String.valueOf(id));
			if (isoField != null)
			{
				// The supplement character is stored on the field before the value, and it stays
				// on the field for later setBit calls that pass no character.
				isoField.setSupplementaryCharacter(supplementaryCharacter);
				isoField.setValue(data);
			}
		} else
		{
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	
	/**
	 * Set the field value, and use the specified supplement character
	 * @param id
	 * @param data
	 * @param supplementaryCharacter
	 * @throws Packet8583Exception
	 * @throws UnsupportedEncodingException 
	 */
	public void setBit(String id, String data, String supplementaryCharacter) throws Packet8583Exception, UnsupportedEncodingException
	{
        if (supplementaryCharacter.length() != 1)
        {
            throw new Packet8583Exception("supplementaryCharacter length is error, should 1");
        }
		if (iosPackage != null)
		{
			IsoField isoField = iosPackage.getIsoField(id);
			if (isoField != null)
			{
				isoField.setSupplementaryCharacter(supplementaryCharacter);
				isoField.setValue(data);
			}
		} else
		{
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
		}
	}

	/**
	 * Setting will not fill the supplementary data
	 * @param id
	 * @param data
	 * @throws Packet8583Exception
	 * @throws UnsupportedEncodingException 
	 */
	public void setBit(String id, String data) throws Packet8583Exception, UnsupportedEncodingException
	{
		if (iosPackage != null)
		{
			IsoField isoField = iosPackage.getIsoField(id);
			if (isoField != null)
			{
				isoField.setValue(data);
			}
		} else
		{
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
		}
	}

	/**
	 * Clear the value of the field
	 * @param id
	 * @throws Packet8583Exception
	 */
	public void deleteBit(int id) throws Packet8583Exception
	{
		if (iosPackage != null)
		{
			IsoField isoField = iosPackage.getIsoField(String.valueOf(id));
			if (isoField != null)
			{
				isoField.clear();
			}
		} else
		{
			throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Clear the value of the field
	 * @param id
	 * @throws Packet8583Exception
	 */
	public void deleteBit(String id) throws Packet8583Exception
	{
		if (iosPackage != null)
		{
			IsoField isoField = iosPackage.getIsoField(id);
			if (isoField != null)
			{
				isoField.clear();
			}
		} else
		{
			throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the Iso8583Manager administration class.");
		}
	}

	/**
	 * Setting will not fill the supplementary data
	 * @param id
	 * @param data
	 * @throws Packet8583Exception
	 * @throws UnsupportedEncodingException 
	 */
	public void setBinaryBit(int id, byte[] data) throws Packet8583Exception, UnsupportedEncodingException
	{
		if (iosPackage != null)
		{
			IsoField isoField = iosPackage.getIsoField(String.valueOf(id));
			if (isoField != null)
			{
				// The bytes are first turned into a String by EncodeUtil.binary, because the field
				// only stores String values. getBitBytes is the way to read them back as bytes.
				isoField.setValue(EncodeUtil.binary(data));
			}
		} else
		{
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Setting will not fill the supplementary data
	 * @param id
	 * @param data
	 * @throws Packet8583Exception
	 * @throws UnsupportedEncodingException 
	 */
	public void setBinaryBit(String id, byte[] data) throws Packet8583Exception, UnsupportedEncodingException
	{
		if (iosPackage != null)
		{
			IsoField isoField = iosPackage.getIsoField(id);
			if (isoField != null)
			{
				isoField.setValue(EncodeUtil.binary(data));
			}
		} else
		{
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Gets the value of the corresponding field type string
	 * @throws Packet8583Exception 
	 */
	public String getBit(int id) throws Packet8583Exception
	{
		if (iosPackage != null)
		{
			IsoField isoField = iosPackage.getIsoField(String.valueOf(id));
			if (isoField == null)
			{
				// A missing field and a field with no value can look alike to the caller: check
				// for null before using the result.
				return null;
			}
			return isoField.getValue();
		} else
		{
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Gets the value of the corresponding field type string
	 * @throws Packet8583Exception 
	 */
	public String getBit(String id) throws Packet8583Exception
	{
		if (iosPackage != null)
		{
			IsoField isoField = iosPackage.getIsoField(id);
			if (isoField == null)
			{
				return null;
			}
			return isoField.getValue();
		} else
		{
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
		}
	}

	/**
	 * Gets the value of the corresponding field, the byte type
	 * @throws Packet8583Exception 
	 */
	public byte[] getBitBytes(int id) throws Packet8583Exception
	{
		if (iosPackage != null)
		{
			IsoField isoField = iosPackage.getIsoField(String.valueOf(id));
			if (isoField == null)
			{
				return null;
			}
			return isoField.getByteValue();
		} else
		{
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
		}
	}

	/**
	 * Gets the value of the corresponding field, the byte type
	 * @param id 
	 * @throws Packet8583Exception 
	 */
	public byte[] getBitBytes(String id) throws Packet8583Exception
	{
		if (iosPackage != null)
		{
			IsoField isoField = iosPackage.getIsoField(id);
			if (isoField == null)
			{
				return null;
			}
			return isoField.getByteValue();
		} else
		{
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
		}
	}

	/**
	 * Set the field of the subfield value, does not fill the supplementary data
	 * @param id
	 * @param child
	 * @param data
	 * @throws Packet8583Exception
	 * @throws UnsupportedEncodingException 
	 */
	public void setChildBit(int id, int child, String data) throws Packet8583Exception, UnsupportedEncodingException
	{
		if (iosPackage != null)
		{
			// getIsoField(String.valueOf(id)) is dereferenced with no null check. A parent id
			// missing from the configuration therefore throws NullPointerException, not
			// Packet8583Exception. Only a parent that exists but has no children gets the "do not
			// have child!" error.
			if (iosPackage.getIsoField(String.valueOf(id)).ifHasChild())
			{
				IsoField isoField = iosPackage.getIsoField(String.valueOf(id)).getChild()
						.getIsoField(String.valueOf(child));
				// A missing child id is ignored without an error, as in setBit. Only the parent
				// lookup can throw.
				if (isoField != null)
				{
					isoField.setValue(data);
				}
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}
		} else
		{
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Set the field of the subfield value, does not fill the supplementary data
	 * @param id
	 * @param child
	 * @param data
	 * @throws Packet8583Exception
	 * @throws UnsupportedEncodingException 
	 */
	public void setChildBit(String id, String child, String data) throws Packet8583Exception, UnsupportedEncodingException
	{
		if (iosPackage != null)
		{
			if (iosPackage.getIsoField(id).ifHasChild())
			{
				IsoField isoField = iosPackage.getIsoField(id).getChild().getIsoField(child);
				if (isoField != null)
				{
					isoField.setValue(data);
				}
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}
		} else
		{
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Clear the value of the subfield
	 * @param id
	 * @param child
	 * @throws Packet8583Exception
	 */
	public void deleteChildBit(int id, int child) throws Packet8583Exception
	{
		if (iosPackage != null)
		{
			if (iosPackage.getIsoField(String.valueOf(id)).ifHasChild())
			{
				IsoField isoField = iosPackage.getIsoField(String.valueOf(id)).getChild()
						.getIsoField(String.valueOf(child));
				if (isoField != null)
				{
					isoField.clear();
				}
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}
		} else
		{
			throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Clear the value of the subfield
	 * @param id
	 * @param child
	 * @throws Packet8583Exception
	 */
	public void deleteChildBit(String id, String child) throws Packet8583Exception
	{
		if (iosPackage != null)
		{
			if (iosPackage.getIsoField(id).ifHasChild())
			{
				IsoField isoField = iosPackage.getIsoField(id).getChild().getIsoField(child);
				if (isoField != null)
				{
					isoField.clear();
				}
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}
		} else
		{
			throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the Iso8583Manager administration class.");
		}
	}

	/**
	 * Set the field of the subfield value, does not fill the supplementary data
	 * @param id
	 * @param child
	 * @param data
	 * @throws Packet8583Exception
	 * @throws UnsupportedEncodingException 
	 */
	public void setBinaryChildBit(int id, int child, byte[] data) throws Packet8583Exception, UnsupportedEncodingException
	{
		if (iosPackage != null)
		{
			if (iosPackage.getIsoField(String.valueOf(id)).ifHasChild())
			{
				IsoField isoField = iosPackage.getIsoField(String.valueOf(id)).getChild()
						.getIsoField(String.valueOf(child));
				if (isoField != null)
				{
					isoField.setValue(EncodeUtil.binary(data));
				}
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}
		} else
		{
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Set the field of the subfield value, does not fill the supplementary data
	 * @param id
	 * @param child
	 * @param data
	 * @throws Packet8583Exception
	 * @throws UnsupportedEncodingException 
	 */
	public void setBinaryChildBit(String id, String child, byte[] data) throws Packet8583Exception, UnsupportedEncodingException
	{
		if (iosPackage != null)
		{
			if (iosPackage.getIsoField(id).ifHasChild())
			{
				IsoField isoField = iosPackage.getIsoField(id).getChild().getIsoField(child);
				if (isoField != null)
				{
					isoField.setValue(EncodeUtil.binary(data));
				}
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}
		} else
		{
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
		}
	}

	/**
	 * Obtain the corresponding value of the subfield, field value in the string type
	 * @param id
	 * @param child
	 * @return
	 * @throws Packet8583Exception
	 */
	public String getChildBit(int id, int child) throws Packet8583Exception
	{
		if (iosPackage != null)
		{
			if (iosPackage.getIsoField(String.valueOf(id)).ifHasChild())
			{
				IsoField isoField = iosPackage.getIsoField(String.valueOf(id)).getChild()
						.getIsoField(String.valueOf(child));
				if (isoField == null)
				{
					return null;
				}
				return isoField.getValue();
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}
		} else
		{
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Obtain the corresponding value of the subfield, field value in the string type
	 * @param id
	 * @param child
	 * @return
	 * @throws Packet8583Exception
	 */
	public String getChildBit(String id, String child) throws Packet8583Exception
	{
		if (iosPackage != null)
		{
			if (iosPackage.getIsoField(id).ifHasChild())
			{
				IsoField isoField = iosPackage.getIsoField(id).getChild().getIsoField(child);
				if (isoField == null)
				{
					return null;
				}
				return isoField.getValue();
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}
		} else
		{
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
		}
	}

	/**
	 * Gets the value of the corresponding subfield, byte type
	 * @param id
	 * @param child
	 * @return
	 * @throws Packet8583Exception
	 */
	public byte[] getChildBitBytes(int id, int child) throws Packet8583Exception
	{
		if (iosPackage != null)
		{
			if (iosPackage.getIsoField(String.valueOf(id)).ifHasChild())
			{
				IsoField isoField = iosPackage.getIsoField(String.valueOf(id)).getChild()
						.getIsoField(String.valueOf(child));
				if (isoField == null)
				{
					return null;
				}
				return isoField.getByteValue();
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}
		} else
		{
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Gets the value of the corresponding subfield, byte type
	 * @param id
	 * @param child
	 * @return
	 * @throws Packet8583Exception
	 */
	public byte[] getChildBitBytes(String id, String child) throws Packet8583Exception
	{
		if (iosPackage != null)
		{
			if (iosPackage.getIsoField(id).ifHasChild())
			{
				IsoField isoField = iosPackage.getIsoField(id).getChild().getIsoField(child);
				if (isoField == null)
				{
					return null;
				}
				return isoField.getByteValue();
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}
		} else
		{
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
		}
	}

	/**
	 * Set the sub domain of the value of the subfield, does not fill the supplementary data
	 * @param id
	 * @param child
	 * @param secondChild
	 * @param data
	 * @throws Packet8583Exception
	 * @throws UnsupportedEncodingException 
	 */
	public void setGrandChildBit(int id, int child, int secondChild, String data) throws Packet8583Exception, UnsupportedEncodingException
	{
		if (iosPackage != null)
		{

			if (iosPackage.getIsoField(String.valueOf(id)).ifHasChild())
			{

				// The parent is looked up again for each step of the chain. A child id missing
				// under an existing parent ends in NullPointerException on ifHasChild(), not in
				// the "do not have grandchild!" error.
				if (iosPackage.getIsoField(String.valueOf(id)).getChild().getIsoField(String.valueOf(child))
						.ifHasChild())
				{

					IsoField isoField = iosPackage.getIsoField(String.valueOf(id)).getChild()
							.getIsoField(String.valueOf(child)).getChild().getIsoField(String.valueOf(secondChild));
					if (isoField != null)
					{
						isoField.setValue(data);
					}
				} else
				{
					throw new Packet8583Exception("do not have grandchild!");
				}
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}

		} else
		{
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Set the sub domain of the value of the subfield, does not fill the supplementary data
	 * @param id
	 * @param child
	 * @param secondChild
	 * @param data
	 * @throws Packet8583Exception
	 * @throws UnsupportedEncodingException 
	 */
	public void setGrandChildBit(String id, String child, String secondChild, String data) throws Packet8583Exception, UnsupportedEncodingException
	{
		if (iosPackage != null)
		{

			if (iosPackage.getIsoField(id).ifHasChild())
			{

				if (iosPackage.getIsoField(id).getChild().getIsoField(child).ifHasChild())
				{

					IsoField isoField = iosPackage.getIsoField(id).getChild().getIsoField(child).getChild()
							.getIsoField(secondChild);
					if (isoField != null)
					{
						isoField.setValue(data);
					}
				} else
				{
					throw new Packet8583Exception("do not have grandchild!");
				}
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}

		} else
		{
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Clear the value of the sub domain of the subfield
	 * @param id
	 * @param child
	 * @param secondChild
	 * @throws Packet8583Exception
	 */
	public void deleteGrandChildBit(int id, int child, int secondChild) throws Packet8583Exception
	{
		if (iosPackage != null)
		{

			if (iosPackage.getIsoField(String.valueOf(id)).ifHasChild())
			{

				if (iosPackage.getIsoField(String.valueOf(id)).getChild().getIsoField(String.valueOf(child))
						.ifHasChild())
				{

					IsoField isoField = iosPackage.getIsoField(String.valueOf(id)).getChild()
							.getIsoField(String.valueOf(child)).getChild().getIsoField(String.valueOf(secondChild));
					if (isoField != null)
					{
						isoField.clear();
					}
				} else
				{
					throw new Packet8583Exception("do not have grandchild!");
				}
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}

		} else
		{
			throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Clear the value of the sub domain of the subfield
	 * @param id
	 * @param child
	 * @param secondChild
	 * @throws Packet8583Exception
	 */
	public void deleteGrandChildBit(String id, String child, String secondChild) throws Packet8583Exception
	{
		if (iosPackage != null)
		{

			if (iosPackage.getIsoField(id).ifHasChild())
			{

				if (iosPackage.getIsoField(id).getChild().getIsoField(child).ifHasChild())
				{

					IsoField isoField = iosPackage.getIsoField(id).getChild().getIsoField(child).getChild()
							.getIsoField(secondChild);
					if (isoField != null)
					{
						isoField.clear();
					}
				} else
				{
					throw new Packet8583Exception("do not have grandchild!");
				}
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}

		} else
		{
			throw new Packet8583Exception("Delete bit domain failed，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Set the sub domain of the value of the subfield, does not fill the supplementary data
	 * @param id
	 * @param child
	 * @param secondChild
	 * @param data
	 * @throws Packet8583Exception
	 * @throws UnsupportedEncodingException 
	 */
	public void setBinaryGrandChildBit(int id, int child, int secondChild, byte[] data) throws Packet8583Exception, UnsupportedEncodingException
	{
		if (iosPackage != null)
		{

			if (iosPackage.getIsoField(String.valueOf(id)).ifHasChild())
			{

				if (iosPackage.getIsoField(String.valueOf(id)).getChild().getIsoField(String.valueOf(child))
						.ifHasChild())
				{

					IsoField isoField = iosPackage.getIsoField(String.valueOf(id)).getChild()
							.getIsoField(String.valueOf(child)).getChild().getIsoField(String.valueOf(secondChild));
					if (isoField != null)
					{
						isoField.setValue(EncodeUtil.binary(data));
					}
				} else
				{
					throw new Packet8583Exception("do not have grandchild!");
				}
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}

		} else
		{
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Set the sub domain of the value of the subfield, does not fill the supplementary data
	 * @param id
	 * @param child
	 * @param secondChild
	 * @param data
	 * @throws Packet8583Exception
	 * @throws UnsupportedEncodingException 
	 */
	public void setBinaryGrandChildBit(String id, String child, String secondChild, byte[] data) throws Packet8583Exception, UnsupportedEncodingException
	{
		if (iosPackage != null)
		{

			if (iosPackage.getIsoField(id).ifHasChild())
			{

				if (iosPackage.getIsoField(id).getChild().getIsoField(child).ifHasChild())
				{

					IsoField isoField = iosPackage.getIsoField(id).getChild().getIsoField(child).getChild()
							.getIsoField(secondChild);
					if (isoField != null)
					{
						isoField.setValue(EncodeUtil.binary(data));
					}
				} else
				{
					throw new Packet8583Exception("do not have grandchild!");
				}
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}

		} else
		{
			throw new Packet8583Exception("Failed to set the bit domain，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Gets the grandchild domain value
	 * @param id
	 * @param child
	 * @param grandchild
	 * @return
	 * @throws Packet8583Exception
	 */
	public String getGrandChildBit(int id, int child, int grandchild) throws Packet8583Exception
	{
		if (iosPackage != null)
		{

			if (iosPackage.getIsoField(String.valueOf(id)).ifHasChild())
			{

				if (iosPackage.getIsoField(String.valueOf(id)).getChild().getIsoField(String.valueOf(child))
						.ifHasChild())
				{
					IsoField isoField = iosPackage.getIsoField(String.valueOf(id)).getChild()
							.getIsoField(String.valueOf(child)).getChild().getIsoField(String.valueOf(grandchild));
					if (isoField == null)
					{
						return null;
					}
					return isoField.getValue();
				} else
				{
					throw new Packet8583Exception("do not have grandchild!");
				}
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}

		} else
		{
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Gets the grandchild domain value
	 * @param id
	 * @param child
	 * @param grandchild
	 * @return
	 * @throws Packet8583Exception
	 */
	public String getGrandChildBit(String id, String child, String grandchild) throws Packet8583Exception
	{
		if (iosPackage != null)
		{

			if (iosPackage.getIsoField(id).ifHasChild())
			{

				if (iosPackage.getIsoField(id).getChild().getIsoField(child).ifHasChild())
				{
					IsoField isoField = iosPackage.getIsoField(id).getChild().getIsoField(child).getChild()
							.getIsoField(grandchild);
					if (isoField == null)
					{
						return null;
					}
					return isoField.getValue();
				} else
				{
					throw new Packet8583Exception("do not have grandchild!");
				}
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}

		} else
		{
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Get the value of a grandchild domain, byte type
	 * @param id
	 * @param child
	 * @param secondChild
	 * @return
	 * @throws Packet8583Exception
	 */
	public byte[] getGrandChildBitBytes(int id, int child, int secondChild) throws Packet8583Exception
	{
		if (iosPackage != null)
		{
			if (iosPackage.getIsoField(String.valueOf(id)).ifHasChild())
			{

				if (iosPackage.getIsoField(String.valueOf(id)).getChild().getIsoField(String.valueOf(child))
						.ifHasChild())
				{
					IsoField isoField = iosPackage.getIsoField(String.valueOf(id)).getChild()
							.getIsoField(String.valueOf(child)).getChild().getIsoField(String.valueOf(secondChild));
					if (isoField == null)
					{
						return null;
					}
					return isoField.getByteValue();
				} else
				{
					throw new Packet8583Exception("do not have grandchild!");
				}
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}

		} else
		{
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	/**
	 * Get the value of a grandchild domain, byte type
	 * @param id
	 * @param child
	 * @param secondChild
	 * @return
	 * @throws Packet8583Exception
	 */
	public byte[] getGrandChildBitBytes(String id, String child, String secondChild) throws Packet8583Exception
	{
		if (iosPackage != null)
		{
			if (iosPackage.getIsoField(id).ifHasChild())
			{

				if (iosPackage.getIsoField(id).getChild().getIsoField(child).ifHasChild())
				{
					IsoField isoField = iosPackage.getIsoField(id).getChild().getIsoField(child).getChild()
							.getIsoField(secondChild);
					if (isoField == null)
					{
						return null;
					}
					return isoField.getByteValue();
				} else
				{
					throw new Packet8583Exception("do not have grandchild!");
				}
			} else
			{
				throw new Packet8583Exception("do not have child!");
			}

		} else
		{
			throw new Packet8583Exception("Gets the corresponding bit domain failure，Uninstantiated the Iso8583Manager administration class.");
		}
	}
	

	/**
	 * Pack the fields into the data to be transmitted
	 * @throws Packet8583Exception 
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 */
	public byte[] pack() throws Packet8583Exception, ClassNotFoundException, IOException
	{
		IsoMsgFactory factory = IsoMsgFactory.getInstance();
		// The whole field map is logged twice, once in Chinese and once in English, before
		// packing. Neither call checks iosPackage for null, so pack() on an unloaded configuration
		// fails here rather than with Packet8583Exception.
		LogUtil.si(getClass(), LogUtil.LOG_8583, "组包时候的hashmap = " + iosPackage.toString());
		LogUtil.si(getClass(), LogUtil.LOG_8583, "The hashmap of the package time = " + iosPackage.toString());
		return factory.pack(iosPackage);
	}

	/**
	 * Unpacking method
	 * 
	 * @param data the received data to unpack
	 * @throws Exception
	 */
	public void unpack(byte[] data) throws Exception
	{
		IsoMsgFactory factory = IsoMsgFactory.getInstance();
		// data.length is read while building the log text, so a null array fails here before
		// factory.unpack is reached. The received bytes are logged as hex twice, once in each
		// language.
		LogUtil.si(getClass(), LogUtil.LOG_8583, "解包数据为:" + BCDHelper.hex2DebugHexString(data, data.length));
		LogUtil.si(getClass(), LogUtil.LOG_8583, "Unpack data is:" + BCDHelper.hex2DebugHexString(data, data.length));
		// Unpacked values are written into the same iosPackage that the setters use. Values from
		// an earlier message stay unless clean() was called or unpack overwrites them.
		factory.unpack(data, iosPackage);
		LogUtil.si(getClass(), LogUtil.LOG_8583, "Unpack the iosPackage data is:" + iosPackage.toString());
		LogUtil.si(getClass(), LogUtil.LOG_8583, "解包完iosPackage数据为:" + iosPackage.toString());
	}
	/**
	 * Adds the bitmap and packs the fields from startBit to endBit, used as MAC input
	 * @param startBit
	 * @param endBit
	 * @return
	 * @throws Packet8583Exception
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public byte[] getMacData(String startBit, String endBit) throws Packet8583Exception, ClassNotFoundException, IOException{
		IsoMsgFactory factory = IsoMsgFactory.getInstance();
		// addBitmap changes iosPackage itself before the range is packed, so the bitmap stays in
		// the package after this call returns. The startBit and endBit values are passed through
		// as strings, in the same form as the field ids.
		factory.addBitmap(iosPackage);

		return factory.pack(iosPackage, startBit, endBit);
	}

	/**
	 * Returns the current field values as a string
	 */
	public String getBitString()
	{
		// This gives the same text that pack() and unpack() log. iosPackage is not checked for
		// null here.
		return iosPackage.toString();
	}

	/**
	 * Load the 8583 configuration with the given tag
	 * @param xml8583tag
	 */
	public void Load8583XMLconfigByTag(String xml8583tag){
		// A fresh reader replaces iosPackage completely, so every value set before this call is
		// lost. If the tag cannot be read, the manager ends up in the same unloaded state the
		// setters reject.
		Xml8583Config myXmlReader = new Xml8583Config(context);
		myXmlReader.ISO8583CONFIG = xml8583tag;
		iosPackage = myXmlReader.readXml8583Bean();
	}
	
	/**
	 * Restore to the default configuration
	 */
	public void restore8583XMLconfig(){
		Xml8583Config myXmlReader = new Xml8583Config(context);
		// "ISO8583Config" is the tag that restores the default configuration. Values set before
		// this call are lost, as in Load8583XMLconfigByTag.
		myXmlReader.ISO8583CONFIG = "ISO8583Config";
		iosPackage = myXmlReader.readXml8583Bean();
	}
	
    /**
     * Get the bitmap of the package
     * 
     * @return  byte[] bitMap
     * @throws Packet8583Exception
     * @throws IOException 
     * @throws ClassNotFoundException 
     */
    public byte[] getBitMap() throws Packet8583Exception, ClassNotFoundException, IOException{
		IsoMsgFactory factory = IsoMsgFactory.getInstance();
    	// Unlike getMacData, this calls addBitmapNew and returns its result directly. iosPackage
    	// is not checked for null here.
    	return factory.addBitmapNew(iosPackage);
    }
}
