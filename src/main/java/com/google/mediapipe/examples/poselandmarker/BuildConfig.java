package com.google.mediapipe.examples.poselandmarker;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.poseapp";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.4.0";
  // The system property formcoach.baseUrl points both hosts at one server (the stubs/ backend).
  public static final String API_BASE_URL = System.getProperty("formcoach.baseUrl", "https://coach-api.example");
  public static final String CONTENT_BASE_URL = System.getProperty("formcoach.baseUrl", "https://formcoach.example");
}
