/*
 * Registration details for a person, validated as each field is set and serialised to JSON.
 * fromRegistrationForm fills an instance from a map of form values. First name, last name, email
 * and company are required, while country, state, phone and referral are optional. Country and
 * state are checked against a table read once, at class load, from the country-state.properties
 * resource beside this class. Every field starts as the empty string.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Resources;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class RegistrationInfo {

    private static final Pattern emailPattern = Pattern.compile(".*@.*\\..*");
    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private String country = "";
    private String state = "";
    private String company = "";
    private String phone = "";
    private String referral = "";

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        // Trims before checking, so whitespace-only input is rejected. The trimmed text is stored
        // before the check runs.
        this.firstName = firstName.trim();
        Preconditions.checkArgument(this.firstName.length() > 0);
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName.trim();
        Preconditions.checkArgument(this.lastName.length() > 0);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        // Unlike the name setters, the email is checked and stored without trimming.
        Preconditions.checkArgument(emailPattern.matcher(email).matches());
        this.email = email;
    }

    public String getCountry() {
        return country;
    }

    public void setCountryState(String country, String state) {
        // Both lookups lower-case the country and state, so only lower-case keys and entries in
        // the resource can match. The casing given by the caller is what gets stored.
        Preconditions.checkArgument(COUNTRY_STATES.containsKey(country.toLowerCase()), String.format("Country '%s' is not known", country));
        Preconditions.checkArgument(COUNTRY_STATES.get(country.toLowerCase()).contains(state.toLowerCase()),
                      String.format("State '%s' is not a known state in '%s'", state, country));
        this.country = country;
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        // Trimmed but not checked, so an empty company is accepted.
        this.company = company.trim();
    }

    public String getName() {
        // Joins the names with one space, so with both names unset this gives a single space.
        return firstName + " " + lastName;
    }

    public boolean isValid() {
        if ((firstName == null) || (lastName == null) || (country == null) || (company == null) || (email == null)) {
            return false;
        }
        return true;
    }

    private final static Map<String, Set<String>> COUNTRY_STATES = Maps.newHashMap();

    static {
        try {
            // Each line must have the form 'country = region|region|...'. A line with no '=' makes
            // get(1) throw, and any failure here aborts class initialisation. Empty region entries
            // are dropped, and a repeated country keeps the regions from its last line.
            final List<String> lines = Resources.readLines(RegistrationInfo.class.getResource("country-state.properties"), StandardCharsets.UTF_8);
            for (String countryLine : lines) {
                final List<String> splitList = Splitter.on('=').trimResults().splitToList(countryLine);
                final String country = splitList.get(0);
                final Iterable<String> regions = Splitter.on('|').trimResults().omitEmptyStrings()
                        .split(splitList.get(1));
                COUNTRY_STATES.put(country, Sets.newHashSet(regions));
            }
        } catch (Exception e) {
            throw new RuntimeException("Resource files incorrect", e);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).
                add("firstName", firstName).
                add("lastName", lastName).
                add("email", email).
                add("country", country).
                add("state", state).
                add("company", company).
                add("phone", phone).
                add("referral", referral).
                toString();
    }

    public static RegistrationInfo fromRegistrationForm(final Map<String, Object> registrationForm) {
        final RegistrationInfo registrationInfo = new RegistrationInfo();
        // The setters run in this order and the first failure throws. A missing first name is
        // therefore reported even when other fields are also bad.
        registrationInfo.setFirstName(getRequiredValueFromMap(registrationForm, "firstname"));
        registrationInfo.setLastName(getRequiredValueFromMap(registrationForm, "lastname"));
        registrationInfo.setEmail(getRequiredValueFromMap(registrationForm, "email"));
        registrationInfo.setCompany(getRequiredValueFromMap(registrationForm, "company"));
        // An absent country or state becomes the empty string and still goes through the table
        // check.
        registrationInfo.setCountryState(getOptionalValueFromMap(registrationForm, "country"), getOptionalValueFromMap(registrationForm, "state"));
        registrationInfo.setPhone(getOptionalValueFromMap(registrationForm, "phone"));
        registrationInfo.setReferral(getOptionalValueFromMap(registrationForm, "referral"));
        return registrationInfo;
    }

    /**
     * A missing key and a null value both give the empty string. Any other value is converted with
     * toString.
     */
    private static String getOptionalValueFromMap(Map<String, Object> map, String key) {
        final Object value = map.get(key);
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    private static String getRequiredValueFromMap(Map<String, Object> map, String key) {
        final Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException("No value set for " + key);
        }
        return value.toString();
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getReferral() {
        return referral;
    }

    public void setReferral(String referral) {
        this.referral = referral;
    }

    /**
     * JSON keys are camel-case, unlike the lower-case form keys read by fromRegistrationForm. For
     * example, the form's 'firstname' becomes 'firstName' here.
     */
    public JsonObject toJsonObject() {
        final JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("company", company);
        builder.add("country", country);
        builder.add("email", email);
        builder.add("firstName", firstName);
        builder.add("lastName", lastName);
        builder.add("phone", phone);
        builder.add("referral", referral);
        builder.add("state", state);
        return builder.build();
    }
}
