/*
 * Builds a server-side Netty TLS context from the certificate and key paths in the global
 * configuration; both paths must be set before the call.
 */
package norberix.http.apps.handler.http;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;

import javax.net.ssl.SSLException;

import norberix.http.utills.GlobalData;

/**
 * certPath: PEM 证书链, keyPath: PKCS#8 PEM 私钥
 */
public class SSL {
    public static SslContext initSsl() throws SSLException {
        File cert = new File(GlobalData.server_conf_dom4j.getCertPath());
        File key = new File(GlobalData.server_conf_dom4j.getKeyPath());
        return SslContextBuilder.forServer(cert, key).build();
    }
}
