/*
 * Groups fixed values for a hardware key signing feature: two long certificate strings, a set of
 * status messages, two timestamp service endpoints with a token, and two algorithm names. Every
 * value is a public static final String read by class name, and the nested Cert and Msg classes
 * need no instance for that. Because each value is a compile-time constant, classes that read them
 * get the text inlined when they are compiled, so a changed value reaches those classes only after
 * they are recompiled.
 */
package com.zalmevel.eoffice.qysukey;

public class Constants {

    /**
     * 证书链
     */
    public class Cert {

        /**
         * Both strings are single-line encoded text with no header or footer lines, so whatever
         * parses them must accept that form; changing any character changes the certificate data
         * they carry.
         */
        public static final String CERT_ROOT = "MIIDhDCCAmygAwIBAgIBCTANBgkqhkiG9w0BAQUFADAzMQswCQYDVQQGEwJDTjERMA8GA1UEChMIVW5pVHJ1c3QxETAPBgNVBAMTCFVDQSBSb290MB4XDTA0MDEwMTAwMDAwMFoXDTI5MTIzMTAwMDAwMFowMzELMAkGA1UEBhMCQ04xETAPBgNVBAoTCFVuaVRydXN0MREwDwYDVQQDEwhVQ0EgUm9vdDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALNdB8qGJn1r4vs4CQ7MgsJqGgCiFV/W6dQBt1YDAVmP9ThpJHbCXivF9iu/r/tB/Q9a/KvXg3BNMJjRnrJ2u5LWu+kQKGkoNkTo8SzXWHwk1n8COvCBa2FgP/Qz3m3l6ihST/ypHWN8C7rqrsRoRuTej8GnsrZYWm0dLNmMOreIy4XU9+gDXv2yTVDo1h//rgI/i0+WITyb1yXJHT/7mLFZ5PCpO6+zzYUs4mBGzG+OoOvwNMXxQhhgrhLtRnUc5dipllq+3lrWeGeWW5N3UPJuG96WUUqm1ktDdSFmjXfsAoR2XEQQth1hbOSjIH23jboPkXXHjd+8AmCoKai9PUMCAwEAAaOBojCBnzALBgNVHQ8EBAMCAQYwDAYDVR0TBAUwAwEB/zBjBgNVHSUEXDBaBggrBgEFBQcDAQYIKwYBBQUHAwIGCCsGAQUFBwMDBggrBgEFBQcDBAYIKwYBBQUHAwUGCCsGAQUFBwMGBggrBgEFBQcDBwYIKwYBBQUHAwgGCCsGAQUFBwMJMB0GA1UdDgQWBBTbHzXza0z/QjFkm827Wh4dSBC37jANBgkqhkiG9w0BAQUFAAOCAQEAOGy3iPGt+lg3dNHocN6cJ1nL5BXXoMNg14iABMUwTD3UGusGXllH5rxmy+AI/Og17GJ9ysDawXiv5UZv+4mCI4/211NmVaDeJRI7cTYWVRJ2+z34VFsxugAG+H1V5ad2g6pcSpemKijfvcZsCyOVjjN/Hl5AHxNULJzltQ7dFyiuawHTUin1Ih+QOfTcYmjwPIZH7LgFRbu3DJaUxmfLI3HQjnQi1kHrA6i26r7EARK1s11AdgYg1GS4KUYGis4fk5oQ7vuqWrTcL9Ury/bXBYSYBZELhPc9+tb5evosFeo2gkO3t7jj83EB7UNDogVFwygFBzXjAaU4HoDU18PZ3g==";

        public static final String CERT_MIDDLE = "MIIEGDCCAwCgAwIBAgIQag48Y/PJFceE2VmIFXZ9qDANBgkqhkiG9w0BAQsFADAzMQswCQYDVQQGEwJDTjERMA8GA1UECgwIVW5pVHJ1c3QxETAPBgNVBAMMCFVDQSBSb290MB4XDTE1MDMxMzAwMDAwMFoXDTI5MTIzMTAwMDAwMFowMzELMAkGA1UEBhMCQ04xETAPBgNVBAoMCFVuaVRydXN0MREwDwYDVQQDDAhTSEVDQSBHMjCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAN6IIHj7qZIYrz466zxTGCPURSI6GZqbFCTtxBrPnTE5SKtCIyqRNwj/+3A9f/cCyWYHptLeGeY80WORDGuZBBHiVTEsIHSnXZvfqCnQf9KmAisVOOTIGCPWJvCRnfMWLdAcENNaZDIxpkc31ZejALBNPHJDDhxmt6PqyvdX5/cF6gkXO2OOzCa/EF5+x9LwWUKAGR/b+x5j5vt637AQjNmt5Xym63sQdwEaAHqTuPCbcwl+Y1eKXmWuFUXcMk+JdbOhXmjqbOIhup5yrx+hyXc+dtRBJzuSEpvC7WkXLJInR2dqb+Bc2ReJd6zM1deM1MPRmqdJQKEDyT7lEXST53UCAwEAAaOCASYwggEiMEEGA1UdIAQ6MDgwNgYIKoEchu86gRUwKjAoBggrBgEFBQcCARYcaHR0cDovL3d3dy5zaGVjYS5jb20vcG9saWN5LzAOBgNVHQ8BAf8EBAMCAQYwDwYDVR0TAQH/BAUwAwEB/zBDBggrBgEFBQcBAQQ3MDUwMwYIKwYBBQUHMAKGJ2h0dHA6Ly9sZGFwMi5zaGVjYS5jb20vcm9vdC91Y2Fyb290LmRlcjAdBgNVHQ4EFgQUVoje4xhDgrdypCbrRKli0IfErCYwHwYDVR0jBBgwFoAU2x8182tM/0IxZJvNu1oeHUgQt+4wNwYDVR0fBDAwLjAsoCqgKIYmaHR0cDovL2xkYXAyLnNoZWNhLmNvbS9yb290L3VjYXN1Yi5jcmwwDQYJKoZIhvcNAQELBQADggEBAHj7LkurkcVg8NqoXTg8skl96hhVN06jx2OuiEUFda8NVOfxvaCIc7Ep009/CHZnFUaQO3DYZejpTPAMlsJa18luc12xrOhLZxP4ht2TY+UfcskrjiyrrczJ+95dXT+ChYcGtDGfYXFKDOrgsxekEahSIs+fS/H4LA3Y3z8SeK4tFRigaWZQWV2kW+YNRAtXPoNYUPbPCq3UP4dLtm35DHPvdn/h1iVo5/GU+P02F+SBd6J4AO+wcVw5izs6LRXNRnfgSERM7vP8WLt+lX14umZXJPMPh+WoAH9WU6KnXFwLxpltCayueWsLOzDsX6sUbLcp/vPPrkA20CzeMerxY9E=";
    }

    /**
     * Cert and Msg are inner classes, not static nested ones, yet they may hold these members
     * because static final fields set from string literals are constant variables, which Java
     * permits in inner classes.
     */
    public class Msg {

        /**
         * Texts cover Bluetooth connection failure, key disconnection and locking, application and
         * container opening, an empty container, RSA signing, PIN checking, certificate reading,
         * seal retrieval and key initialization; each is fixed Chinese text.
         */
        public static final String BLUETOOTH_CONNECT_FAILD = "蓝牙连接失败";

        public static final String UKEY_ALREADY_DISCONNECTED = "Ukey已经断开连接";

        public static final String UKEY_ALREADY_LOCKED = "Ukey被锁住";

        public static final String ENUM_APPLICATION_FAILD = "枚举应用失败";

        public static final String OPEN_APPLICATION_FAILD = "打开应用失败";

        public static final String OPEN_CONTAINER_FAILD = "打开容器失败";

        /**
         * Success texts exist only for opening the application, opening the container and reading
         * the certificate; the other operations here have a failure text alone.
         */
        public static final String OPEN_APPLICATION_SUCCESS = "打开应用成功";

        public static final String OPEN_CONTAINER_SUCCESS = "容器打开成功";

        /**
         * OPEN_CONTAINER_EMPTY is separate from OPEN_CONTAINER_FAILD, so an empty container and a
         * failed open can be reported with different text.
         */
        public static final String OPEN_CONTAINER_EMPTY = "容器为空";

        public static final String SIGN_FAILD = "RSA签名失败";

        public static final String PIN_VERIFY_FAILD = "pin码校验失败";

        public static final String READ_CERT_ERR = "读取证书错误";

        public static final String READ_CERT_SUCCESS = "读取证书成功";

        public static final String READ_SEAL_FAILD = "获取印章文件失败";

        public static final String UKEY_INIT_FAILD = "Ukey初始化失败";

    }

    // 契约锁时间戳服务地址
    public static final String TSC_QYS_URL = "https://openapi.qiyuesuo.com/timestamp/get";

    // TSC链接
    public static final String TSC_URL = "http://timestamp.sheca.com/Timestamp/rfctime.do";

    // TSA 秘钥
    public static final String TSA_QYS_SECRET_TOKEN = "YOUR_TSA_SECRET_TOKEN";

    // RSA算法
    public static final String RSA = "RSA";

    // SHA256算法
    public static final String SHA256 = "SHA256";

}
