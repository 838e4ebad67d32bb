package com.pelsavio.diamondring.devicescan.engine;

interface JsonPostCallback {
    /**
     * @param httpCode the HTTP status, or -1 when no answer came
     * @param res the answer body, "" on failure
     */
    void execute(int httpCode, String res);
}
