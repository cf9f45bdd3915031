/*
 * Base config details whose concrete class Jackson picks from the "type" property. The value
 * "application" gives AppConfigDetails, and a missing type falls back to this class. visible =
 * true also keeps the value in the type field.
 */
package com.brivivel.android.app.model.config;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
        visible = true, defaultImpl = ConfigDetails.class)
@JsonSubTypes(@JsonSubTypes.Type(value = AppConfigDetails.class, name = "application"))
public class ConfigDetails {
    public AppStageType type;

    public AppStageType getType() {
        return type;
    }

    public enum AppStageType {
        application
    }
}
