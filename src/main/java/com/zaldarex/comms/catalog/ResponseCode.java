/*
 * Result codes carried by responses; RunIterationResponse sends one by constant name, so renaming
 * one changes the wire form.
 */
package com.zaldarex.comms.catalog;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum ResponseCode {
    OK, 
    NO_SUCH_TASK, 
    INVALID_PARAMETERS, 
    EXCEPTION,
    RESOURCE_NOT_FOUND,
    ENVIRONMENT_NOT_FOUND,
    INVALID_TAG_NAMES,
    INVALID_TAG_VALUES,
    COMPILE_FAILED;
}
