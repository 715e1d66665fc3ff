/*
 * Prepares OAID support before Gravity starts, in three steps a caller runs itself: init() checks
 * that the supplier config and the package-named certificate are bundled as assets,
 * ensureOaidNativeLoaded() loads the two native libraries once for the class, and
 * configureGravityOaidCert() passes the certificate asset name to OaidHelper. Each step signals
 * failure by throwing rather than by returning a status, and logs start, success or failure lines.
 * initialized and certConfigured record outcomes per instance, while the native-loaded flag is
 * static and shared by all instances. The loader is injected so code in this package can replace
 * System.loadLibrary.
 */
package com.qm.live.attribution.oaid;

import android.app.Application;
import android.content.res.AssetManager;

import cn.gravity.android.oaid.OaidHelper;

import com.qm.live.attribution.QMLiveAttributionConfig;
import com.qm.live.attribution.diagnostics.QMLog;
import com.qm.live.attribution.events.EventValidator;

import java.io.IOException;
import java.io.InputStream;

/**
 * OAID/IMEI 初始化 Manager。
 *
 * <p>OaidInitManager 负责初始化前的资产文件自检，以及 Gravity SDK 要求
 * {@code OaidHelper.setOaidCertFilePath(...)} 必须早于
 * {@code Gravity.setupAndStart()} 的证书配置。</p>
 */
public class OaidInitManager {

    /**
     * Used only in log and error messages to show where the asset sits in the app project; the
     * lookup itself uses the bare asset name.
     */
    private static final String ASSET_PATH_PREFIX = "app/src/main/assets/";
    private static final String SUPPLIER_CONFIG_ASSET = "supplierconfig.json";
    /**
     * Loaded in array order, msaoaidauth before msaoaidsec; a failure message names whichever one
     * was loading.
     */
    private static final String[] OAID_NATIVE_LIBRARIES = {
            "msaoaidauth",
            "msaoaidsec"
    };
    private static final Object OAID_NATIVE_LOAD_LOCK = new Object();
    /**
     * Volatile so the unlocked fast-path read in ensureOaidNativeLoaded sees a true written under
     * the lock by another thread.
     */
    private static volatile boolean oaidNativeLoaded;

    private final NativeLibraryLoader nativeLibraryLoader;
    private boolean initialized;
    private boolean certConfigured;

    public OaidInitManager() {
        this(new NativeLibraryLoader() {
            @Override
            public void load(String libraryName) {
                // System.loadLibrary throws UnsatisfiedLinkError when a library cannot be found,
                // which ensureOaidNativeLoaded catches as a Throwable.
                System.loadLibrary(libraryName);
            }
        });
    }

    /**
     * A null loader is rejected here, so load calls never need a null check.
     */
    OaidInitManager(NativeLibraryLoader nativeLibraryLoader) {
        this.nativeLibraryLoader = EventValidator.requireNonNull(nativeLibraryLoader, "nativeLibraryLoader");
    }

    /**
     * 初始化并校验 OAID 资产文件能力。
     *
     * <p>资产文件存在性检查通过后标记为已初始化；
     * 缺少任一资产时抛出明确异常，阻断 SDK 初始化成功路径。</p>
     *
     * @param application Application 对象
     * @param config      SDK 配置
     *
     * @throws IllegalStateException 缺少 OAID 配置或证书文件时抛出，并指明缺失路径
     */
    public void init(Application application, QMLiveAttributionConfig config) {
        EventValidator.requireNonNull(application, "application");
        EventValidator.requireNonNull(config, "config");
        // Clearing both flags first means a failed re-run leaves isInitialized() false even after
        // an earlier success, and isCertConfigured() stays false until configureGravityOaidCert
        // runs again.
        initialized = false;
        certConfigured = false;

        String applicationId = EventValidator.requireNotBlank(application.getPackageName(), "applicationId");
        // The certificate asset is named after the package, e.g. package com.example.app expects
        // com.example.app.cert.pem.
        String certAssetName = applicationId + ".cert.pem";
        QMLog.i("qm_oaid_assets_check_start applicationId=" + applicationId
                + ", supplierConfig=" + SUPPLIER_CONFIG_ASSET
                + ", certAsset=" + certAssetName);
        QMLog.i("OaidInitManager.init check assets. Expected assets: "
                + SUPPLIER_CONFIG_ASSET + " and " + certAssetName);

        AssetManager assetManager = application.getAssets();
        // The supplier config is checked first, so when both assets are missing the error names
        // only supplierconfig.json.
        assertAssetExists(assetManager, SUPPLIER_CONFIG_ASSET);
        assertAssetExists(assetManager, certAssetName);
        QMLog.i("qm_oaid_assets_check_success applicationId=" + applicationId
                + ", supplierConfig=" + SUPPLIER_CONFIG_ASSET
                + ", certAsset=" + certAssetName);
        QMLog.i("OaidInitManager assets check passed. "
                + SUPPLIER_CONFIG_ASSET + " and "
                + certAssetName + " are present.");
        // Reached only when both assets opened; a missing one throws before this line.
        initialized = true;
    }

    /**
     * Loads the OAID MSA native libraries once, in a defined order.
     */
    public void ensureOaidNativeLoaded() {
        // Double-checked locking: this read skips the lock once loading succeeded, and the second
        // check inside stops two threads that both saw false from loading twice.
        if (oaidNativeLoaded) {
            return;
        }
        synchronized (OAID_NATIVE_LOAD_LOCK) {
            if (oaidNativeLoaded) {
                return;
            }
            // Tracks the library in progress so the failure message can name it.
            String currentLibrary = "";
            QMLog.i("qm_oaid_native_load_start libraries=msaoaidauth,msaoaidsec"
                    + ", osArch=" + System.getProperty("os.arch", "unknown"));
            try {
                for (String libraryName : OAID_NATIVE_LIBRARIES) {
                    currentLibrary = libraryName;
                    nativeLibraryLoader.load(libraryName);
                }
                // Set only after every library loads; on failure the flag stays false, so a later
                // call retries the whole list from the first library.
                oaidNativeLoaded = true;
                QMLog.i("qm_oaid_native_load_success libraries=msaoaidauth,msaoaidsec"
                        + ", osArch=" + System.getProperty("os.arch", "unknown"));
            } catch (Throwable throwable) {
                throw oaidNativeLoadException(currentLibrary, throwable);
            }
        }
    }

    /**
     * 配置 Gravity myoaid 证书路径。
     *
     * <p>必须在 Gravity.initialize 之前调用；在 Gravity.setupAndStart 之前设置才能生效。</p>
     *
     * @param application Application 对象
     */
    public void configureGravityOaidCert(Application application) {
        EventValidator.requireNonNull(application, "application");
        String applicationId = EventValidator.requireNotBlank(application.getPackageName(), "applicationId");
        String certAssetName = applicationId + ".cert.pem";
        QMLog.i("qm_oaid_cert_set_start certAsset=" + certAssetName
                + ", timing=before_gravity_setupAndStart, requiredBefore=gravity_initialize");
        try {
            // Passes the asset name, not a file path; it is the same name init() checked.
            OaidHelper.setOaidCertFilePath(certAssetName);
            certConfigured = true;
            QMLog.i("qm_oaid_cert_set_success certAsset=" + certAssetName
                    + ", setMethod=OaidHelper.setOaidCertFilePath"
                    + ", beforeGravitySetupAndStart=true"
                    + ", beforeGravityInitialize=true");
        } catch (RuntimeException exception) {
            certConfigured = false;
            QMLog.e("qm_oaid_cert_set_failed certAsset=" + certAssetName
                    + ", reason=" + exception.getMessage(), exception);
            throw exception;
        } catch (LinkageError exception) {
            certConfigured = false;
            throw oaidNativeLoadException("OaidHelper", exception);
        }
    }

    /**
     * 返回初始化管理器是否已通过资产文件自检。
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns whether the Gravity OAID certificate path is configured.
     */
    public boolean isCertConfigured() {
        return certConfigured;
    }

    /**
     * Logs and returns rather than throws, so callers write throw on the result; the message adds
     * os.arch and the cause's class name.
     */
    private IllegalStateException oaidNativeLoadException(String libraryName, Throwable cause) {
        String message = "OAID MSA native library load failed while loading "
                + libraryName
                + ". Host must check oaid_sdk_2.3.0.aar, verify the APK contains lib/<abi>/libmsaoaid*.so, set useLegacyPackaging=true, and do not add Huawei/Honor Ads Identifier Maven dependencies."
                + " osArch=" + System.getProperty("os.arch", "unknown")
                + ", cause=" + cause.getClass().getName();
        QMLog.e("qm_oaid_native_load_failed " + message, cause);
        return new IllegalStateException(message, cause);
    }

    private void assertAssetExists(AssetManager assetManager, String assetName) {
        // Opening the stream is the existence test; try-with-resources closes it at once, and any
        // IOException is reported as a missing asset.
        try (InputStream inputStream = assetManager.open(assetName)) {
            QMLog.d("OAID asset exists: " + ASSET_PATH_PREFIX + assetName);
        } catch (IOException exception) {
            String message = "Missing OAID asset: " + ASSET_PATH_PREFIX + assetName
                    + ". OAID certificate files must be bundled in client assets; server delivery is not supported.";
            QMLog.e("qm_oaid_assets_check_failed missingAsset=" + assetName
                    + ", expectedPath=" + ASSET_PATH_PREFIX + assetName, exception);
            QMLog.e(message, exception);
            throw new IllegalStateException(message, exception);
        }
    }

    /**
     * load must throw when a library cannot be loaded, because a normal return is taken as
     * success.
     */
    interface NativeLibraryLoader {
        void load(String libraryName);
    }
}
