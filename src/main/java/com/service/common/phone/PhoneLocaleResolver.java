/*
 * getCountry is the single source of the country code; getCountryPrefix and isInEurope each call
 * it and then look the code up in their own table. No state is kept, so every call reads the
 * telephony service and the locale again. Any unusable answer, meaning null, a code not two
 * characters long, or an exception, falls through to the next source. When all sources fail,
 * callers get "" or UNKNOWN.
 */
package com.service.common.phone;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Works out the user's country from the SIM, the network or the locale, in that order, and from
 * it the international calling code and whether the user is in Europe (for the GDPR notice).
 */
public class PhoneLocaleResolver {

    /** UNKNOWN comes first, so that an unsaved preference (0) matches no answer. */
    public enum GdprChoice { UNKNOWN, ISTRUE, ISFALSE }

    /** EU and EEA countries, plus the United Kingdom and Switzerland. */
    private static final List<String> EUROPE = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
            "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH");

    /** Country code and calling code pairs. */
    private static final String[] CALLING_CODES = {
            "US1", "CA1", "PR1", "DO1", "JM1", "TT1", "BS1", "BB1", "RU7", "KZ7", "EG20", "ZA27", "GR30",
            "NL31", "BE32", "FR33", "ES34", "HU36", "IT39", "RO40", "CH41", "AT43", "GB44", "DK45",
            "SE46", "NO47", "PL48", "DE49", "PE51", "MX52", "CU53", "AR54", "BR55", "CL56", "CO57",
            "VE58", "MY60", "AU61", "ID62", "PH63", "NZ64", "SG65", "TH66", "JP81", "KR82", "VN84",
            "CN86", "TR90", "IN91", "PK92", "AF93", "LK94", "MM95", "IR98", "MA212", "DZ213",
            "TN216", "LY218", "GM220", "SN221", "ML223", "GN224", "CI225", "BF226", "NE227",
            "TG228", "BJ229", "MU230", "LR231", "SL232", "GH233", "NG234", "TD235", "CF236",
            "CM237", "CV238", "ST239", "GQ240", "GA241", "CG242", "CD243", "AO244", "GW245",
            "SC248", "SD249", "RW250", "ET251", "SO252", "DJ253", "KE254", "TZ255", "UG256",
            "BI257", "MZ258", "ZM260", "MG261", "ZW263", "NA264", "MW265", "LS266", "BW267",
            "SZ268", "KM269", "ER291", "AW297", "FO298", "GL299", "GI350", "PT351", "LU352",
            "IE353", "IS354", "AL355", "MT356", "CY357", "FI358", "BG359", "LT370", "LV371",
            "EE372", "MD373", "AM374", "BY375", "AD376", "MC377", "SM378", "UA380", "RS381",
            "ME382", "XK383", "HR385", "SI386", "BA387", "MK389", "CZ420", "SK421", "LI423",
            "BZ501", "GT502", "SV503", "HN504", "NI505", "CR506", "PA507", "HT509", "BO591",
            "GY592", "EC593", "PY595", "SR597", "UY598", "CW599", "TL670", "PG675", "FJ679",
            "HK852", "MO853", "KH855", "LA856", "BD880", "TW886", "MV960", "LB961", "JO962",
            "SY963", "IQ964", "KW965", "SA966", "YE967", "OM968", "PS970", "AE971", "IL972",
            "BH973", "QA974", "BT975", "MN976", "NP977", "TJ992", "TM993", "AZ994", "GE995",
            "KG996", "UZ998"};

    /** The ISO country code, upper case, or "" when none is known. */
    public String getCountry(Context context) {
        String country = null;
        // Failures from the telephony service, for example a SecurityException, must not escape,
        // so any exception sends the lookup on to the locale.
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                country = manager.getSimCountryIso();
                // A SIM answer that is empty or not two letters long is replaced by the network
                // country.
                if (country == null || country.length() != 2) {
                    country = manager.getNetworkCountryIso();
                }
            }
        } catch (Exception ignored) {
            country = null;
        }
        // Locale.getDefault().getCountry() gives "" when the locale has no country, and that is
        // returned as "".
        if (country == null || country.length() != 2) {
            country = Locale.getDefault().getCountry();
        }
        // Telephony returns lower-case codes. Upper-casing with Locale.US matches the tables and
        // avoids locale-specific case rules, such as the Turkish dotted i.
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    /** The international calling code of the user's country, digits only ("" when unknown). */
    public String getCountryPrefix(Context context) {
        String country = getCountry(context);
        // The table entries are two letters followed by digits, so a two-letter startsWith match
        // picks exactly that country: "DE" matches "DE49" and yields "49".
        if (country.length() == 2) {
            for (String entry : CALLING_CODES) {
                // The first matching entry wins; a country missing from the table, such as one not
                // listed, gives "".
                if (entry.startsWith(country)) return entry.substring(2);
            }
        }
        return "";
    }

    public GdprChoice isInEurope(Context context) {
        String country = getCountry(context);
        // Only the "" case from getCountry fails this check, which keeps "unknown" apart from "not
        // in Europe".
        if (country.length() != 2) return GdprChoice.UNKNOWN;
        // For example "CH" gives ISTRUE and "US" gives ISFALSE.
        return EUROPE.contains(country) ? GdprChoice.ISTRUE : GdprChoice.ISFALSE;
    }
}
