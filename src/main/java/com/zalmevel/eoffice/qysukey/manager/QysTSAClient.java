/*
 * Asks an RFC 3161 time-stamp authority over HTTP to stamp the SHA-256 digest of some data, and
 * returns the token's DER bytes. The address is fixed when the client is built: the tsaUrl app
 * setting when it holds a non-empty value, else the url passed in. getTimeStampToken builds a
 * request with a random nonce, posts it on the app's shared OkHttp client, checks the reply
 * against that request and returns the token, or null on any I/O, protocol or digest failure.
 */
package com.zalmevel.eoffice.qysukey.manager;

import com.zalmevel.eoffice.EofficeApplication;
import com.zalmevel.eoffice.util.LanguageUtil;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * RFC 3161 时间戳客户端（HTTP）。应用设置中有 tsaUrl 时用它代替给定的地址。
 */
public class QysTSAClient {

    /** The app setting that names another time-stamp authority, such as one on this machine. */
    public static final String TSA_URL_KEY = "tsaUrl";

    private final String tsaUrl;

    public QysTSAClient(String url) {
        // Read once here, so a later change to the setting only reaches clients built after it.
        this.tsaUrl = LanguageUtil.getValue(TSA_URL_KEY, url);
    }

    /**
     * 对data的SHA-256摘要申请时间戳
     *
     * @return DER编码的时间戳令牌；时间戳服务无应答或应答无效时为null
     */
    public byte[] getTimeStampToken(byte[] data) {
        try {
            byte[] imprint = MessageDigest.getInstance("SHA-256").digest(data);
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            // Asks the authority to put its signing certificate in the token.
            generator.setCertReq(true);
            // The random nonce lets validate tie the reply to this request.
            TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256, imprint,
                    BigInteger.valueOf(new SecureRandom().nextLong()));
            Request httpRequest = new Request.Builder().url(tsaUrl)
                    .post(RequestBody.create(MediaType.get("application/timestamp-query"), request.getEncoded()))
                    .build();
            // try-with-resources closes the HTTP response even when parsing or validation throws.
            try (Response response = EofficeApplication.eofficeOkHttpClient.newCall(httpRequest).execute()) {
                TimeStampResponse timeStampResponse = new TimeStampResponse(response.body().bytes());
                // Throws TSPException when a granted reply's token does not match the request's
                // imprint or nonce, or lacks the certificate that was asked for.
                timeStampResponse.validate(request);
                TimeStampToken token = timeStampResponse.getTimeStampToken();
                // A rejected request carries no token and passes validate, so null is returned
                // then.
                return token == null ? null : token.getEncoded();
            }
        } catch (IOException | TSPException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Callers must be ready for null, since every failure is only printed.
            return null;
        }
    }
}
