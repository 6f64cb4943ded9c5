package com.valtavia.daybook;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String API_BASE_URL = "https://daybook-server.example/daybook";

  public static final int VERSION_CODE = 66;

  public static final String API_PATH_PREFIX = "/daybook";

  public static final String VERSION_NAME = "0.3.30";

  public static final String LICENSE_PUBLIC_JWK = "{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\"kRokmbbHFzRZuY7zrkBAhjsSKxxBWvrgICJYMI0YwjM\",\"y\":\"AY91zulGI4ydBwPD0d038JZSZavvG3xAT74qY2nLz6E\",\"kid\":\"daybook-license-v1\"}";

  public static final String PUBLIC_ORIGIN = "https://daybook-server.example";

  public static final String APPLICATION_ID = "com.valtavia.daybook";

  public static final boolean ALLOW_SOFTWARE_ENROLLMENT = false;

  public static final String BUILD_TYPE = "release";
}
