package com.qm.live.attribution;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.qm.live.attribution";
    public static final String BUILD_TYPE = "release";
    public static final String QM_SDK_VERSION = "0.2.22";
    public static final boolean TLS_SECRET_PRESENT = true;
    public static final boolean FORCE_BYTEDANCE_ON_EMPTY = false;
    public static final String TLS_K1 = "Eo2EX/k=";
    public static final String TLS_K2 = "=8hsPWUE";
    public static final String TLS_K3 = "eHRFxHU6";
    public static final String TLS_REGION_ENC = "SwZWPs0DB1uyvHtUnCdnmHp0PO78hVAZFg1YJbetfWIVKToyrsOh";
    public static final String TLS_ENDPOINT_ENC = "Kw6ACDArP7sMdqB1BKlMP8mA1xyHKKgfZc0PK8CevR0vqMhh1P4JzanQ0ekGR0cMFn5RTz3To/AzryJ6FSs=";
    public static final String TLS_TOPIC_ID_ENC = "xqNaLZ71GoGEMip1wMhL/I53nXt/wB3AXzOmG0ZATkMVlDwAZATM+/NSTxqxApKI1TeetGJIMGoH7FvQnbX8/Q==";
    public static final String TLS_SOURCE_ENC = "ySbY6eglOcWJbVbVw7KB4qpu7qRFXJoqDuVGNvrUSxsi4PcwPqxf9sjY5zcYYPIVKYT5";
    public static final String TLS_FILENAME_ENC = "7rawA5+GIdC+dTLJ0x5swCiTD3ag26+IKakM+nsk3IZw5WKLD2OJzMk=";
    public static final String TLS_TOKEN_ENC = "rFjID4HLPqGWWeof+utjybkAYYXm7BI2V/yYWQ==";
    public static final String TLS_AK_ENC = "jbK5WcobI7jTu8w4Pp7jha+NsQQXJvInEj78wL+KtkjStTfYpXPVrgFVqtTK1ET7BfhPc2ZIlKx2HkKF1anjxkVsWJqnuVcDtV4c";
    public static final String TLS_SK_ENC = "Vc8Y+Qx77SN6yLzwBY365tQMuTeJoKVD1ywbuTofOjDt/iEZRAQUGWy7QsGZOOAleuqfomFOtFPbfU2e9Ft0RpSInAl1wGMQ5xJz+oWFyfjDMHxXTSw+Hw==";
}
