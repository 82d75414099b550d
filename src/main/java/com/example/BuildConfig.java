package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.aistudio.tasaya.vznex";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "3.0.0";
  public static final String GEMINI_API_KEY = "MY_GEMINI_API_KEY";
}
