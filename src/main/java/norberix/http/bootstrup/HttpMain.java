/*
 * Entry point: builds an HttpCore and starts it.
 */
package norberix.http.bootstrup;

import norberix.http.apps.HttpCore;

public class HttpMain {
    public static void main(String[] args) {
        HttpCore httpCore = new HttpCore();
        httpCore.start();
    }
}
