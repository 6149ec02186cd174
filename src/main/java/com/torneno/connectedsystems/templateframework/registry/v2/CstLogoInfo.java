/*
 * Describes where a connected system's logos live and how to read them: a default path, optional
 * paths for process model, picker and dialog box, a shared modification time, and a function that
 * turns a path into a stream. Fluent setters configure it. Each get...Logo call resolves its path,
 * falling back to the default, and packages the provider's stream with that path and time in a
 * CstLogo.
 */
package com.torneno.connectedsystems.templateframework.registry.v2;

import java.io.InputStream;
import java.util.Date;
import java.util.function.Function;

public class CstLogoInfo {
    private String defaultPath;
    private String processModelPath;
    private String pickerPath;
    private String dialogBoxPath;
    private Date lastModifiedTime;
    /**
     * Must be set before any get...Logo call, which otherwise fails with a NullPointerException;
     * it is applied again on every such call.
     */
    private Function<String, InputStream> logoProvider;

    public CstLogo getProcessModelLogo() {
        String processModelPath = getProcessModelPath();
        return new CstLogoInfo.CstLogo(logoProvider.apply(processModelPath), processModelPath, lastModifiedTime);
    }

    public CstLogo getDialogBoxLogo() {
        String dialogBoxPath = getDialogBoxPath();
        return new CstLogoInfo.CstLogo(logoProvider.apply(dialogBoxPath), dialogBoxPath, lastModifiedTime);
    }

    public CstLogo getPickerLogo() {
        String pickerPath = getPickerPath();
        return new CstLogoInfo.CstLogo(logoProvider.apply(pickerPath), pickerPath, lastModifiedTime);
    }

    public String getDefaultPath() {
        return defaultPath;
    }

    public String getProcessModelPath() {
        return pathOrDefault(processModelPath);
    }

    public String getPickerPath() {
        return pathOrDefault(pickerPath);
    }

    public String getDialogBoxPath() {
        return pathOrDefault(dialogBoxPath);
    }

    public CstLogoInfo setLogoProvider(Function<String, InputStream> logoProvider) {
        this.logoProvider = logoProvider;
        return this;
    }

    public CstLogoInfo setDefaultPath(String defaultPath) {
        this.defaultPath = defaultPath;
        return this;
    }

    public CstLogoInfo setLastModifiedTime(Date date) {
        // Stores a copy so later changes to the caller's Date do not leak in; a null date throws
        // NullPointerException.
        this.lastModifiedTime = new Date(date.getTime());
        return this;
    }

    public CstLogoInfo setProcessModelPath(String processModelPath) {
        this.processModelPath = processModelPath;
        return this;
    }

    public CstLogoInfo setPickerPath(String pickerPath) {
        this.pickerPath = pickerPath;
        return this;
    }

    public CstLogoInfo setDialogBoxPath(String dialogBoxPath) {
        this.dialogBoxPath = dialogBoxPath;
        return this;
    }

    private String pathOrDefault(String path) {
        // Example: with dialogBoxPath unset and defaultPath "logo.svg", getDialogBoxPath returns
        // "logo.svg".
        return path == null ? this.defaultPath : path;
    }

    public static final class CstLogo {
        private final InputStream logo;
        private final String path;
        private final Date lastModifiedTime;

        private CstLogo(InputStream logo, String path, Date lastModifiedTime) {
            this.logo = logo;
            this.path = path;
            this.lastModifiedTime = lastModifiedTime;
        }

        public InputStream getLogoContents() {
            return logo;
        }

        public String getPath() {
            return path;
        }

        public Date getLastModifiedTime() {
            // Hands out a copy so callers cannot change the stored time; returns null when no time
            // was set.
            return lastModifiedTime == null ? null : new Date(lastModifiedTime.getTime());
        }
    }
}
