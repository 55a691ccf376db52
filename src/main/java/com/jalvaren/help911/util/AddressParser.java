package com.jalvaren.help911.util;

import android.location.Address;

import java.util.regex.Pattern;

public class AddressParser {
  /**
   * Splits on each single whitespace, plus sign or comma, so the first piece is the text before
   * the first such separator.
   */
  private static final Pattern splitPattern = Pattern.compile("[\\s+,]"); 

  public static String resolveBuildingNumber(Address address) {
    String buildingNumber = null;
    
    if (isBuildingNumber(address.getSubThoroughfare())) {
      buildingNumber = address.getSubThoroughfare();
    }
    
    // 2C 2Ð’ 222B should not be identified as 2-digit building number
    if (buildingNumber == null) {
      buildingNumber = parseBuildingNumber(address.getAddressLine(0));
      
      if (buildingNumber == null) {
        buildingNumber = parseBuildingNumber(address.getAddressLine(1));
      }
    }
    
    return buildingNumber;
  }
  
  private static String parseBuildingNumber(final String address) {
    String number = null;
    if (!Utils.isBlank(address)) {
      String components[] = splitPattern.split(address.trim());
      
      // An address made of one word yields null: "12 Main St" gives "12", but "12" alone is
      // rejected.
      if (components.length > 1) {
        number = components[0].trim();
        
        if (!isBuildingNumber(number)) {
          // this string is not a natural building number
          number = null;
        }
      }
    }
    
    return number;
  }
  
  private static boolean isBuildingNumber(final String number) {
      boolean isNumber = false;
      if (!Utils.isBlank(number)) {
        String numberTrimmed = number.trim();
        
        // Ordinal words such as "5th" are rejected, as is any other non-digit, so "221B" fails at
        // the B.
        if (!(numberTrimmed.endsWith("st") || numberTrimmed.endsWith("nd") || numberTrimmed.endsWith("rd") 
            || numberTrimmed.endsWith("th"))) {
          isNumber = true;
          for (char numberChar : numberTrimmed.toCharArray()) {
              if (!Character.isDigit(numberChar)) {
                isNumber = false;
                break;
              }
          }
        }
      }
    
      return isNumber;
  }
}
