/*
 * Creates an account by posting the email, password and optional profile fields to profile.
 * LoginRequest.parse reads the reply into a DataHolder that holds the access token. Params live in
 * a TreeMap, so calling a setter again overwrites the earlier value under that key.
 */
package com.alrevik.common.serverapi;

public class RegisterRequest extends LoginRequest {

    protected RegisterRequest(final String urlRequest) {
        super(urlRequest);
    }

    public RegisterRequest(final String email, final String password) {
        super("profile");
        method = 1;
        addParam("email", email);
        addParam("password", password);
    }

    public final void setFirstName(final String firstName) {
        addParam("first_name", firstName);
    }

    public final void setBirthDate(final String birthDate) {
        addParam("date_of_birth", birthDate);
    }

    public final void setGender(final String gender) {
        addParam("gender", gender);
    }
    /**
     * Numbers are sent as decimal text, so 70 becomes weight=70.
     */
    public final void setWeight(final int weight) {
        addParam("weight", String.valueOf(weight));
    }

    public final void setWeightUnit(final String weightUnit) {
        addParam("weight_unit", weightUnit);
    }

    public final void setHeight(final int height) {
        addParam("height", String.valueOf(height));
    }

    public final void setHeightUnit(final String heightUnit) {
        addParam("height_unit", heightUnit);
    }
}
