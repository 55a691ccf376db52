/*
 * Holds optional medical details for one person, with boxed numbers and nullable fields standing
 * for "not entered". It has three outputs: display-text helpers; writeReportTaskParams, which
 * fills a request JSON with snake_case keys and skips empty values; and a toJson/fromJson pair for
 * storage. The storage form uses enum names, epoch milliseconds for the birth date, and nested
 * objects for height and photo references. The blood type text depends on a string array resource
 * whose order matches the enum order.
 */
package com.jalvaren.help911.model;

import android.content.Context;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.media.UriMediaReference;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalRecord implements Serializable {
    /**
     * Key for the nested house photo reference in the stored JSON, read back by
     * restorePhotoRefrencesFromJson.
     */
    public static final String HOUSE_IMAGE_REFERENCE = "houseImageReference";
    public static final String PHOTO_IMAGE_REFERENCE = "photoImageReference";

    private Gender gender;
    private BloodType bloodType;
    private Date birthDate;
    /**
     * Height is kept as feet plus inches. setHeight sets both together, and hasHeight needs both.
     */
    private Integer feet;
    private Integer inches;
    private Integer weightInLbs;
    private String allergies;
    private String doctors;
    private String medicalConditions;
    private String medications;
    private UriMediaReference photoImageReference;
    private UriMediaReference houseImageReference;

    /**
     * Fixed US-locale pattern, so the birthday sent in requests is year-month-day with two-digit
     * month and day whatever the device locale.
     */
    private static final SimpleDateFormat REQUEST_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public static enum Gender {
        Male,
        Female
    }

    public static enum BloodType {
        A_PLUS,
        A_MINUS,
        B_PLUS,
        B_MINUS,
        AB_PLUS,
        AB_MINUS,
        O_PLUS,
        O_MINUS
    }

    public MedicalRecord() {
    }

    public Gender getGender() {
        return gender;
    }


    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public void setHeight(int feet, int inches) {
        this.feet = Integer.valueOf(feet);
        this.inches = Integer.valueOf(inches);
    }

    public Integer getFeet() {
        return feet;
    }

    public Integer getInches() {
        return inches;
    }

    public BloodType getBloodType() {
        return bloodType;
    }

    public void setBloodType(BloodType bloodType) {
        this.bloodType = bloodType;
    }


    public Integer getWeightInLbs() {
        return weightInLbs;
    }

    public void setWeightInLbs(Integer weightInLbs) {
        this.weightInLbs = weightInLbs;
    }

    public String getAllergies() {
        return allergies;
    }

    public void setAllergies(String allergies) {
        this.allergies = allergies;
    }

    public String getDoctors() {
        return doctors;
    }

    public void setDoctors(String doctors) {
        this.doctors = doctors;
    }

    public String getMedicalConditions() {
        return medicalConditions;
    }

    public void setMedicalConditions(String medicalConditions) {
        this.medicalConditions = medicalConditions;
    }

    public String getMedications() {
        return medications;
    }

    public void setMedications(String medications) {
        this.medications = medications;
    }

    public String getHeightText() {
        if (!hasHeight()) {
            return null;
        }
        // For feet 5 and inches 7 this gives "5 ft 7 in".
        return feet + " ft " + inches + " in";
    }

    public String getWeightText() {
        if (weightInLbs == null)
            return null;
        return weightInLbs + " lbs";
    }

    /**
     * Uses the device's default-locale short date style, and returns an empty string rather than
     * null when no birth date is set.
     */
    public String getBirthDayText() {
        if (getBirthDate() == null)
            return "";
        return DateFormat.getDateInstance(DateFormat.SHORT).format(getBirthDate());
    }

    public String getBirthDayRequestText() {
        if (getBirthDate() == null)
            return null;
        return REQUEST_DATE_FORMAT.format(getBirthDate());
    }


    public UriMediaReference getPhotoImageReference() {
        return photoImageReference;
    }

    public void setPhotoImageReference(UriMediaReference photoImageReference) {
        this.photoImageReference = photoImageReference;
    }

    public UriMediaReference getHouseImageReference() {
        return houseImageReference;
    }

    public void setHouseImageReference(UriMediaReference houseImageReference) {
        this.houseImageReference = houseImageReference;
    }

    /**
     * String values go through the overload that skips blank text. Integer values such as height
     * and weight take the Object overload, which only skips null. So a blank allergies entry is
     * left out, but a weight of 0 is sent.
     */
    public void writeReportTaskParams(JSONObject data, Context context) throws JSONException {
        addRequestParam(getMedicalConditions(), "medical_condition", data);
        addRequestParam(getMedications(), "medications", data);
        addRequestParam(getAllergies(), "allergies", data);
        addRequestParam(getDoctors(), "doctors", data);
        addRequestParam(getGenderText(), "gender", data);
        addRequestParam(getHeightInInches(), "height", data);
        addRequestParam(getWeightInLbs(), "weight", data);
        addRequestParam(getBloodTypeText(context), "blood_type", data);
        addRequestParam(getBirthDayRequestText(), "birthday", data);
        addRequestParam(getPhotoUrl(getPhotoImageReference()), "user_photo", data);
        addRequestParam(getPhotoUrl(getHouseImageReference()), "house_photo", data);
    }

    private Integer getHeightInInches() {
        if (inches == null || feet == null)
            return null;
        // Whole height in inches: 5 ft 7 in becomes 5 * 12 + 7 = 67.
        return feet * 12 + inches;
    }

    private String getPhotoUrl(UriMediaReference photoImageReference) {
        return photoImageReference == null ? null : photoImageReference.getUri().toString();
    }

    private void addRequestParam(String value, String key, JSONObject data) throws JSONException {
        if (StringUtils.isNotBlank(value))
            data.put(key, value);
    }

    private void addRequestParam(Object value, String key, JSONObject data) throws JSONException {
        if (value != null)
            data.put(key, value);
    }

    /**
     * Gender, blood type, height and birth date are added only when set. The text fields and
     * weight are put directly, and org.json drops a key whose value is null.
     */
    public static JSONObject toJson(MedicalRecord medical) {
        JSONObject result = new JSONObject();
        try {
            if (medical.getGender() != null)
                result.put("gender", medical.getGender().name());
            if (medical.getBloodType() != null)
                result.put("bloodType", medical.getBloodType().name());
            if (medical.hasHeight())
                result.put("height", new JSONObject()
                        .put("inches", medical.getInches())
                        .put("feet", medical.getFeet())
                );
            if (medical.getBirthDate() != null)
                result.put("birthDate", medical.getBirthDate().getTime());
            result.put("allergies", medical.getAllergies());
            result.put("doctors", medical.getDoctors());
            result.put("medicalConditions", medical.getMedicalConditions());
            result.put("medications", medical.getMedications());
            result.put("weightInLbs", medical.getWeightInLbs());
            photoReferencesToJson(medical, result);
            return result;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static void photoReferencesToJson(MedicalRecord medical, JSONObject result) throws JSONException {
        if (medical.getPhotoImageReference() != null)
            result.put(PHOTO_IMAGE_REFERENCE, medical.getPhotoImageReference().toJson());
        if (medical.getHouseImageReference() != null)
            result.put(HOUSE_IMAGE_REFERENCE, medical.getHouseImageReference().toJson());
    }

    /**
     * Text fields come back through optString, so a missing key becomes an empty string instead of
     * null. An unknown gender or blood type name makes valueOf throw IllegalArgumentException,
     * which is not caught here. Malformed JSON ends in a RuntimeException.
     */
    public static MedicalRecord fromJson(String medicalRecord) {
        try {
            JSONObject json = new JSONObject(medicalRecord);
            MedicalRecord result = new MedicalRecord();
            if (json.has("gender"))
                result.setGender(Gender.valueOf(json.getString("gender")));
            if (json.has("bloodType"))
                result.setBloodType(BloodType.valueOf(json.getString("bloodType")));
            if (json.has("height")) {
                JSONObject heightObject = json.getJSONObject("height");
                // Both feet and inches must be present inside the height object, or getInt throws.
                result.setHeight(heightObject.getInt("feet"), heightObject.getInt("inches"));
            }
            if (json.has("birthDate"))
                result.setBirthDate(new Date(json.getLong("birthDate")));
            result.setAllergies(json.optString("allergies"));
            result.setDoctors(json.optString("doctors"));
            result.setMedicalConditions(json.optString("medicalConditions"));
            result.setMedications(json.optString("medications"));
            if (json.has("weightInLbs"))
                result.setWeightInLbs(json.getInt("weightInLbs"));
            restorePhotoRefrencesFromJson(json, result);
            return result;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static void restorePhotoRefrencesFromJson(JSONObject json, MedicalRecord result) throws JSONException {
        if (json.has(PHOTO_IMAGE_REFERENCE)) {
            result.setPhotoImageReference(UriMediaReference.fromJson(json.getJSONObject(PHOTO_IMAGE_REFERENCE)));
        }
        if (json.has(HOUSE_IMAGE_REFERENCE)) {
            result.setHouseImageReference(UriMediaReference.fromJson(json.getJSONObject(HOUSE_IMAGE_REFERENCE)));
        }
    }

    public boolean hasHeight() {
        return inches != null && feet != null;
    }

    public String getBloodTypeText(Context context) {
        if (getBloodType() == null) {
            return null;
        }
        String[] bloodTypeValues = context.getResources().getStringArray(R.array.blood_type_items);
        // Reads the resource entry at the enum ordinal plus one. A_PLUS (ordinal 0) reads entry 1
        // and O_MINUS (ordinal 7) reads entry 8, so the array needs at least nine entries, laid
        // out in enum order.
        return bloodTypeValues[getBloodType().ordinal() + 1];
    }

    public String getGenderText() {
        // Lowercased enum name, "male" or "female".
        return getGender() == null ? null : getGender().name().toLowerCase();
    }

    @Override
    public String toString() {
        return "MedicalRecord{" +
                "gender=" + gender +
                ", bloodType=" + bloodType +
                ", birthDate=" + birthDate +
                ", feet=" + feet +
                ", inches=" + inches +
                ", weightInLbs=" + weightInLbs +
                ", allergies='" + allergies + '\'' +
                ", doctors='" + doctors + '\'' +
                ", medicalConditions='" + medicalConditions + '\'' +
                ", medications='" + medications + '\'' +
                ", photoImageReference=" + photoImageReference +
                ", houseImageReference=" + houseImageReference +
                '}';
    }
}
