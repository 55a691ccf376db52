// Replacement for the country picker library's Country (com.countrypicker), written from the app's callers.
package com.countrypicker;

/**
 * A country: ISO 3166 region code (e.g. "US") and display name. Two countries are equal when
 * their codes are equal, so a country from the country list matches the plist entry of the same code.
 */
public class Country {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Country)) {
            return false;
        }
        String other = ((Country) o).code;
        return code == null ? other == null : code.equals(other);
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }
}
