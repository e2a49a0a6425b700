package com.alrevik.motionsdk.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.alrevik.common.AppEnvironment;
import com.alrevik.common.serverapi.LoginRequest;
import com.alrevik.common.serverapi.ProfileRequest;
import com.alrevik.common.serverapi.ProfileSaveRequest;
import com.alrevik.common.serverapi.ReconnectPairRequest;
import com.alrevik.common.serverapi.RegisterRequest;
import com.alrevik.common.serverapi.RestoreRequest;
import com.alrevik.common.serverapi.data.DataHolder;
import com.alrevik.common.serverapi.data.ProfileInfo;
import com.alrevik.common.utils.AppUtils;
import com.alrevik.common.utils.AppException;

/**
 * GeroAccelerometerServiceUtils - helpfull methods for using SDK.
 */
public class GeroAccelerometerServiceUtils {

    /**
     * Appears in the user agent built below.
     */
    public static final String GERO_SDK_VERSION = "1.3";

    public static final int RESPONSE_UNKNOWN_ERROR = -1;
    public static final int RESPONSE_OK = 1;
    public static final int RESPONSE_NETWORK_ERROR = 2;
    public static final int RESPONSE_INCORRECT_CREDENTIALS = 3;
    public static final int RESPONSE_EMAIL_ALREADY_REGISTERED = 4;
    public static final int RESPONSE_EMAIL_IS_NOT_REGISTERED = 5;
    public static final int RESPONSE_NOT_AUTHORIZED = 6;

    /**
     * Length and range bounds are inclusive. Weight is in grams: 20000 to 250000 is 20 to 250 kg.
     */
    public static final int PASSWORD_LENGTH_MIN = 6;
    public static final int PASSWORD_LENGTH_MAX = 16;
    public static final int WEIGHT_MIN_GRAM = 20000;
    public static final int WEIGHT_MAX_GRAM = 250000;
    public static final int HEIGHT_MIN_CM = 50;
    public static final int HEIGHT_MAX_CM = 250;


    static {
        // Runs once, when the class is first used, so every request built later sees this
        // environment. An empty language or country falls back to "en" or "US", giving for example
        // "de_DE".
        StringBuilder locale = new StringBuilder();
        String lang = java.util.Locale.getDefault().getLanguage();
        String country = java.util.Locale.getDefault().getCountry();
        locale.append(TextUtils.isEmpty(lang) ? "en" : lang)
                .append('_')
                .append(TextUtils.isEmpty(country) ? "US" : country);
        AppEnvironment.setLocale(locale.toString());

        StringBuilder version = new StringBuilder();
        version.append("GERO_SDK");
        version.append('/').append(GERO_SDK_VERSION);
        // Appends device details and the locale in parentheses, separated by "; ".
        version
                .append(" (")
                .append(Build.MANUFACTURER)
                .append("; ")
                .append(Build.DEVICE)
                .append("; ")
                .append(Build.MODEL);
        version
                .append("; Android ")
                .append(Build.VERSION.RELEASE)
                .append("; ")
                .append(locale)
                .append(")");
        AppEnvironment.setUserAgent(version.toString());
        AppEnvironment.setCloudUrl("https://cloud.sdk-backend.example/api/v1/");
        AppEnvironment.setUploadUrl("https://upload.sdk-backend.example/api/v1/");
        // All environment values are set before initialize is called.
        AppEnvironment.initialize();
    }


    /**
     * Start capturing accelerometer data. If no user is logged in, capturing does not start.
     *
     * @param context Application {@link Context}
     */
    public static void startDataCapture(Context context) {
        Intent motionDetectionService = new Intent(GeroAccelerometerService.ACTION_START_SERVICE);
        motionDetectionService.setClass(context, GeroAccelerometerService.class);
        context.startService(motionDetectionService);
    }

    /**
     * Stop capturing accelerometer data.
     *
     * @param context Application {@link Context}
     */
    public static void stopDataCapture(Context context) {
        Intent motionDetectionService = new Intent(GeroAccelerometerService.ACTION_STOP_SERVICE);
        motionDetectionService.setClass(context, GeroAccelerometerService.class);
        context.startService(motionDetectionService);
    }

    /**
     * Login user. This method must be called in background thread, because it makes a network
     * request.
     *
     * @param context  Application {@link Context}
     * @param email    user email
     * @param password user password
     * @return Response code: {@link #RESPONSE_OK}, {@link #RESPONSE_NETWORK_ERROR},
     * {@link #RESPONSE_INCORRECT_CREDENTIALS}, {@link #RESPONSE_UNKNOWN_ERROR}
     */
    public static int login(Context context, String email, String password) {
        // Invalid email or password throws IllegalArgumentException instead of returning a code.
        // Exceptions from saveCredentials reach the same catch, so a failed pairing or profile
        // fetch is reported as an error.
        LoginRequest request = new LoginRequest(email, password);

        String token;
        if (!TextUtils.isEmpty(email) && isValidEmail(email)) {
            if (!TextUtils.isEmpty(password) && password.length() >= PASSWORD_LENGTH_MIN && password.length() <= PASSWORD_LENGTH_MAX) {
                try {
                    token = ((DataHolder<String>) request.call()).getValue();
                    saveCredentials(context, token);
                    return RESPONSE_OK;
                } catch (AppException error) {
                    // Only the listed domain and code pairs map to specific responses. Every other
                    // exception falls through to RESPONSE_UNKNOWN_ERROR.
                    if (error.getDomain() == AppException.ERROR_DOMAIN_SERVER_PROTOCOL) {
                        if (10 == error.getCode()) {
                            return RESPONSE_INCORRECT_CREDENTIALS;
                        }
                    } else if (error.getDomain() == AppException.ERROR_DOMAIN_NETWORK) {
                        return RESPONSE_NETWORK_ERROR;
                    }

                    // Stack traces are printed only for wrapped causes of another type.
                    if (error.getWrappedThrowable() != null && !(error.getWrappedThrowable() instanceof AppException))
                        error.getWrappedThrowable().printStackTrace();

                }
            } else {
                throw new IllegalArgumentException("password length shall be between " + PASSWORD_LENGTH_MIN + " and " + PASSWORD_LENGTH_MAX + " characters");
            }
        } else {
            throw new IllegalArgumentException("email is invalid");
        }

        return RESPONSE_UNKNOWN_ERROR;
    }

    /**
     * Register new user. This method must be called in background thread, because it makes a
     * network request.
     *
     * @param context      Application {@link Context}
     * @param email        user email
     * @param password     user password
     * @param firstName    first name
     * @param gender       true if male, false if female
     * @param birthday     user birthday. Format {@code "yyyy-MM-dd"}
     * @param weightGrams  user weight is grams
     * @param heightCm     user height in centimeters
     * @return Response code: {@link #RESPONSE_OK}, {@link #RESPONSE_NETWORK_ERROR},
     * {@link #RESPONSE_EMAIL_ALREADY_REGISTERED}, {@link #RESPONSE_UNKNOWN_ERROR}
     */
    public static int register(Context context, String email, String password, String firstName, boolean gender, String birthday, int weightGrams, int heightCm) {
        // Checks run in order: email, password, name, birthday, weight, height. The first failure
        // throws before any network call.
        RegisterRequest request = new RegisterRequest(email, password);

        String token;
        request.setGender(gender ? "Male" : "Female");

        if (!TextUtils.isEmpty(email) && isValidEmail(email)) {
            if (!TextUtils.isEmpty(password) && password.length() >= PASSWORD_LENGTH_MIN && password.length() <= PASSWORD_LENGTH_MAX) {
                if (TextUtils.isEmpty(firstName)) {
                    throw new IllegalArgumentException("name cannot be empty");
                } else {
                    request.setFirstName(firstName);
                }
                // The birthday must be non-empty and accepted by AppUtils.getAge, which returns
                // null on failure.
                if (TextUtils.isEmpty(birthday) || AppUtils.getAge(birthday) == null) {
                    throw new IllegalArgumentException("illegal birthday date. format is yyyy-MM-dd");
                } else {
                    request.setBirthDate(birthday);
                }
                if (weightGrams < WEIGHT_MIN_GRAM || weightGrams > WEIGHT_MAX_GRAM) {
                    throw new IllegalArgumentException("weight is not in range " + WEIGHT_MIN_GRAM + " to " + WEIGHT_MAX_GRAM + " grams");
                } else {
                    request.setWeight(weightGrams);
                    request.setWeightUnit("kg");
                }
                if (heightCm < HEIGHT_MIN_CM || heightCm > HEIGHT_MAX_CM) {
                    throw new IllegalArgumentException("height is not in range " + HEIGHT_MIN_CM + " to " + HEIGHT_MAX_CM + " cm");
                } else {
                    request.setHeight(heightCm);
                    request.setHeightUnit("cm");
                }

                try {
                    token = ((DataHolder<String>) request.call()).getValue();
                    saveCredentials(context, token);
                    return RESPONSE_OK;
                } catch (AppException error) {
                    if (error.getDomain() == AppException.ERROR_DOMAIN_SERVER_PROTOCOL) {
                        if (14 == error.getCode()) {
                            return RESPONSE_EMAIL_ALREADY_REGISTERED;
                        }
                    } else if (error.getDomain() == AppException.ERROR_DOMAIN_NETWORK) {
                        return RESPONSE_NETWORK_ERROR;
                    }

                    if (error.getWrappedThrowable() != null && !(error.getWrappedThrowable() instanceof AppException))
                        error.getWrappedThrowable().printStackTrace();
                }
            } else {
                throw new IllegalArgumentException("password length shall be between " + PASSWORD_LENGTH_MIN + " and " + PASSWORD_LENGTH_MAX + " characters");
            }
        } else {
            throw new IllegalArgumentException("email is invalid");
        }
        return RESPONSE_UNKNOWN_ERROR;
    }

    /**
     * Update currently loged in user information.This method must be called in background thread,
     * because it makes a network request.
     *
     * @param context      Application {@link Context}
     * @param firstName  user first name
     * @param gender      true if male, false otherwise
     * @param birthday   user birth date. Format {@code "yyyy-MM-dd"}
     * @param weightGrams  user weight is grams
     * @param heightCm     user height in centimeters
     * @return Response code: {@link #RESPONSE_OK}, {@link #RESPONSE_NETWORK_ERROR},
     * {@link #RESPONSE_NOT_AUTHORIZED}, {@link #RESPONSE_UNKNOWN_ERROR}
     */
    public static int updateUserInfo(Context context, String firstName, boolean gender, String birthday, int weightGrams, int heightCm) {
        // Without a token, NOT_AUTHORIZED is returned before any argument is checked.
        String token = PrefsStore.getToken(context);

        if (TextUtils.isEmpty(token)) {
            return RESPONSE_NOT_AUTHORIZED;
        }

        ProfileSaveRequest profileSaveRequest = new ProfileSaveRequest(token);
        profileSaveRequest.setGender(gender ? "Male" : "Female");

        if (TextUtils.isEmpty(firstName)) {
            throw new IllegalArgumentException("name cannot be empty");
        } else {
            profileSaveRequest.setFirstName(firstName);
        }
        if (TextUtils.isEmpty(birthday) || AppUtils.getAge(birthday) == null) {
            throw new IllegalArgumentException("illegal birthday date. format is yyyy-MM-dd");
        } else {
            profileSaveRequest.setBirthDate(birthday);
        }
        if (weightGrams < WEIGHT_MIN_GRAM || weightGrams > WEIGHT_MAX_GRAM) {
            throw new IllegalArgumentException("weight is not in range " + WEIGHT_MIN_GRAM + " to " + WEIGHT_MAX_GRAM + " grams");
        } else {
            profileSaveRequest.setWeight(weightGrams);
            profileSaveRequest.setWeightUnit("kg");
        }
        if (heightCm < HEIGHT_MIN_CM || heightCm > HEIGHT_MAX_CM) {
            throw new IllegalArgumentException("height is not in range " + HEIGHT_MIN_CM + " to " + HEIGHT_MAX_CM + " cm");
        } else {
            profileSaveRequest.setHeight(heightCm);
            profileSaveRequest.setHeightUnit("cm");
        }

        try {
            profileSaveRequest.call();
            // The cached profile changes only after the server call returns. If there is no cached
            // profile, nothing is stored locally.
            ProfileInfo pi = PrefsStore.getProfileInfo(context);
            if (pi != null) {
                pi.setFirstName(firstName);
                pi.setGender(gender ? "Male" : "Female");
                pi.setWeight(weightGrams);
                pi.setHeight(heightCm);
                pi.setBirthDate(birthday);
                PrefsStore.setProfileInfo(context, pi);
            }
            return RESPONSE_OK;
        } catch (AppException error) {
            if (error.getDomain() == AppException.ERROR_DOMAIN_NETWORK) {
                return RESPONSE_NETWORK_ERROR;
            }
            if (error.getWrappedThrowable() != null && !(error.getWrappedThrowable() instanceof AppException))
                error.getWrappedThrowable().printStackTrace();
        }
        return RESPONSE_UNKNOWN_ERROR;
    }

    /**
     * Ask new user password. This method must be called in background thread, because it makes a
     * network request.
     *
     * @param context Application {@link Context}
     * @param email   user email
     * @return Response code: {@link #RESPONSE_OK}, {@link #RESPONSE_NETWORK_ERROR},
     * {@link #RESPONSE_EMAIL_IS_NOT_REGISTERED}, {@link #RESPONSE_UNKNOWN_ERROR}
     */

    public static int restorePassword(Context context, String email) {
        RestoreRequest request = new RestoreRequest(email);
        // Only email is checked; an invalid one throws instead of returning a code.
        if (!TextUtils.isEmpty(email) && isValidEmail(email)) {
            try {
                request.call();
                return RESPONSE_OK;
            } catch (AppException error) {
                if (error.getDomain() == AppException.ERROR_DOMAIN_SERVER_PROTOCOL) {
                    if (15 == error.getCode()) {
                        return RESPONSE_EMAIL_IS_NOT_REGISTERED;
                    }
                } else if (error.getDomain() == AppException.ERROR_DOMAIN_NETWORK) {
                    return RESPONSE_NETWORK_ERROR;
                }
                if (error.getWrappedThrowable() != null && !(error.getWrappedThrowable() instanceof AppException))
                    error.getWrappedThrowable().printStackTrace();
            }
        } else {
            throw new IllegalArgumentException("email is invalid");
        }

        return RESPONSE_UNKNOWN_ERROR;
    }

    /**
     * The pairing request runs first. If it throws, neither device id nor token is stored. commit
     * writes synchronously, so the token is saved before the profile fetch. If that fetch throws,
     * the token stays stored.
     */
    private static void saveCredentials(Context context, String token) {
        String address;
        SharedPreferences.Editor editor;
        address = AppUtils.getMacAddress(context);
        new ReconnectPairRequest(address, token).call();
        editor = context.getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE).edit();
        editor.putString("com.alrevik.motionsdk.preferences.PREF_DEVICE_ID", address);
        editor.commit();
        editor = context.getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE).edit();
        editor.putString("com.alrevik.motionsdk.preferences.PREF_TOKEN", token);
        editor.commit();
        PrefsStore.setProfileInfo(context, (ProfileInfo) new ProfileRequest(token).call());
    }

    /**
     * Get current logged in user profile info
     *
     * @param context Application {@link Context}
     * @return {@link com.alrevik.common.serverapi.data.ProfileInfo} - current logged in user
     * profile info or null if there is no such profile
     */
    public static ProfileInfo getProfileInfo(Context context) {
        return PrefsStore.getProfileInfo(context);
    }


    /**
     * Logout current user.
     *
     * @param context Application {@link Context}
     */
    public static void logout(Context context) {
        // Clears every key in the preferences file, including token and run state, before the
        // service gets the logout. The service then writes run state 0 again.
        SharedPreferences.Editor editor = context.getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
        Intent motionDetectionService = new Intent(GeroAccelerometerService.ACTION_LOGOUT);
        motionDetectionService.setClass(context, GeroAccelerometerService.class);
        context.startService(motionDetectionService);
    }

    /**
     * Check if there are saved credentials.
     *
     * @param context Application {@link Context}
     * @return true if there are credentials
     */
    public static boolean hasCredentials(Context context) {
        // A null or empty token means no credentials.
        return !TextUtils.isEmpty(PrefsStore.getToken(context));
    }

    /**
     * Checks if input parameter is valid email. Useful for UI.
     *
     * @param email String to check
     * @return true if @param email is valid.
     */
    public static boolean isValidEmail(CharSequence email) {
        // Null returns false instead of throwing.
        return (email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }
}
