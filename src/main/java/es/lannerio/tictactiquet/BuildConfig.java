package es.lannerio.tictactiquet;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "es.lannerio.tictactiquet";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "2.3.15";
  public static final String BASE_URL = System.getProperty("tictactiquet.base_url", "https://www.ticketing.example/api/");
}
