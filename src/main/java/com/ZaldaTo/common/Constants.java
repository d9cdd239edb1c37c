package com.ZaldaTo.common;

public class Constants {

    /**
     * Base URL of the SDK's web API. Not final, so a game, the tests or the example can point it
     * at their own server.
     */
    public static String API_HOST = "http://127.0.0.1:8080";
}
