/*
 * Names the five kinds of emergency: Fire, Police, Medical, Dispatch and Text.
 */
package com.jalvaren.help911.enums;

public enum EmergencyType {
    Fire,
    Police,
    Medical,
    Dispatch,
    Text
}
