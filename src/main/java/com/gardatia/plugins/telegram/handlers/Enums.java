/*
 * Holds StatesEnum, the states that GetStateHandler, SetCodeHandler and SetPhoneNumberHandler map
 * reply objects onto.
 */
package com.gardatia.plugins.telegram.handlers;

public class Enums {

    public enum StatesEnum{
        OK,
        WaitSetCode,
        WaitSetName,
        WaitSetPhoneNumber,
    };

}
