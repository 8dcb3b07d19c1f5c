/*
 * Holds the upload endpoint template, whose two placeholders take the base URL and build number,
 * and the multipart field names.
 */
package com.meldarel.adroit.mavan.plugin;

public interface Constants {

    public static final String UPLOAD_API_URL =
            "%s/api/v1/qa/reportUploadByApiKey?jenkinsBuildVersion=%s";

    public static final String FILE = "file";
    public static final String SCREENSHOT = "screenshots";
    public static final String MEDIA_TYPE = "multipart/form-data;";
    public static final String BOUNDARY = "boundary";
}
