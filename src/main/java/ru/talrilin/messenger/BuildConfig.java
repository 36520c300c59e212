package ru.talrilin.messenger;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.talrilin.messenger";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 1800000044;
  public static final String VERSION_NAME = "1.0.14";
  public static final String TALRILIN_DISTRIBUTION_CHANNEL = "direct";
  public static final String TALRILIN_RELEASE_CATALOG_URL = "https://im.chat-service.example/downloads/android-release-catalog.v2.json";
  public static final String TALRILIN_SIGNING_CERTIFICATE_SHA256 = "e475b3079187d559c79f4c085f699c69a38528fc426bf35388a4f722916e9220";
  public static final String TALRILIN_UPDATE_CENTER_URL = "https://chat-service.example/android-update";
  public static final String TALRILIN_UPDATE_PUBLIC_KEY_SPKI_BASE64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEXULK5WNrpzUTRV/+DgrbrN1NiIDzQgAFchP5gc2mmRmo/j8Fq37QDZamOCl1ops5S9sR7Ot4bXcd4jHghtyTZQ==";
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = Boolean.parseBoolean("true");
  public static final boolean IS_HERMES_ENABLED = Boolean.parseBoolean("true");
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = Boolean.parseBoolean("true");
  public static final String REACT_NATIVE_RELEASE_LEVEL = "stable";
}
