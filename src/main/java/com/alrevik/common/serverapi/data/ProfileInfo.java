/*
 * Serializable user profile record (contact, birth date, gender, body measurements with units,
 * flags) that travels as a Base64 string of Java object serialization. toString(Serializable)
 * writes an object with ObjectOutputStream and Base64-encodes the bytes, and fromString reverses
 * this. fromString accepts only class descriptors naming ProfileInfo and returns null on null
 * input or a read failure. The two statics share no state, and only a ProfileInfo can make the
 * round trip.
 */
package com.alrevik.common.serverapi.data;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * There is no explicit serialVersionUID, so the stream version is computed from the class shape.
 * Changing its fields or non-private members makes strings written earlier fail in fromString,
 * which then returns null.
 */
@SuppressWarnings("serial")
public class ProfileInfo implements Serializable {

	/**
	 * These are plain string values. The setters store whatever string they are given, so nothing
	 * here limits gender or the unit fields to these constants.
	 */
	public static final String GENDER_MALE = "Male";
	public static final String GENDER_FEMALE = "Female";

    public static final String HEIGHT_CM = "cm";
    public static final String HEIGHT_INCH = "inch";

    public static final String WEIGHT_KG = "kg";
    public static final String WEIGHT_POUND = "pound";

    private String email;
	private String firstName;
	private String lastName;
	private String birthDate;
	private String gender;
	/**
	 * Weight, height and internalId start at -1 rather than 0, so reading them before any setter
	 * call gives -1.
	 */
	private int weight = -1;
	private int height = -1;
    private String weightUnit;
    private String heightUnit;
	private String extendedData;
    private String blood;
    private int internalId = -1;
    private boolean verified;
    private float timezone;
    private String photo;

    public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

    public String getExtendedData() {
        return extendedData;
    }

    public void setExtendedData(String extendedData) {
        this.extendedData = extendedData;
    }

    public String getBlood() {
        return blood;
    }

    public void setBlood(String blood) {
        this.blood = blood;
    }

    public int getInternalId() {
        return internalId;
    }

    public void setInternalId(int internalId) {
        this.internalId = internalId;
    }

    public String getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(String heightUnit) {
        this.heightUnit = heightUnit;
    }

    public String getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(String weightUnit) {
        this.weightUnit = weightUnit;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public float getTimezone() {
        return timezone;
    }

    public void setTimezone(float timezone) {
        this.timezone = timezone;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * The steps are: decode the Base64, read one object through a stream that vets class
     * descriptors, then cast it. An IOException or ClassNotFoundException is printed and turned
     * into a null result, and the finally block closes the stream whenever it was opened.
     */
    public static ProfileInfo fromString(String profileInfoString) {
		if (profileInfoString == null) {
			return null;
		}
        ObjectInputStream ois = null;
        try {
            byte[] decoded = Base64.decode(profileInfoString, Base64.DEFAULT);
            // resolveClass runs for each class descriptor read, so any other class name throws
            // InvalidClassException, an IOException that the catch below turns into null. A new
            // field whose type is another serializable class would be rejected here as well.
            ois = new ObjectInputStream(new ByteArrayInputStream(decoded)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!ProfileInfo.class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in profile data");
                    }
                    return super.resolveClass(desc);
                }
            };
            Object obj = ois.readObject();
            return (ProfileInfo) obj;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {

                }
            }
        }
        return null;
    }

    /**
     * This is a static one-argument overload, not an override of Object.toString. It accepts any
     * Serializable, but fromString reads back only a ProfileInfo.
     */
    public static String toString(Serializable object) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing flushes the stream's buffered block data into baos, which must happen before
            // baos.toByteArray() below is read.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {

                }
            }

        }
        // Base64.DEFAULT is used on both sides, so the line breaks the encoder inserts are
        // accepted by fromString.
        String profileInfoString = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
        return profileInfoString;
    }
	
}
