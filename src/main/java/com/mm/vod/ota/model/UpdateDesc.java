/*
 * Plain data holder pairing an update-info id with a language and description text, read and
 * written through getters and setters.
 */
package com.mm.vod.ota.model;

/**
 * OTA info detail description
 */
public class UpdateDesc {
    /**
     * The id has no initializer, so it reads as null until set; language and description start as
     * empty strings instead.
     */
    private String updateInfoid;
    private String languge = "";
    private String description = "";

    public String getUpdateInfoid() {
        return updateInfoid;
    }

    public void setUpdateInfoid(String updateInfoid) {
        this.updateInfoid = updateInfoid;
    }

    public String getLanguge() {
        return languge;
    }

    public void setLanguge(String languge) {
        this.languge = languge;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
