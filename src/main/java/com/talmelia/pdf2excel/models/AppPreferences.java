/*
 * Gives the app one object for two stores: flags, counters and strings kept in the default
 * SharedPreferences, and ConversionJob records kept by the FileDatabase singleton. Each preference
 * getter and setter looks up the default preferences again through the held Context, so nothing is
 * cached here and any two instances see the same values. Record methods pass their arguments
 * straight to the database fetched once in the constructor. Where a key has both a setter and a
 * getter, the literal key string must match in both, because a mismatch silently makes the getter
 * return its default.
 */
package com.talmelia.pdf2excel.models;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

public class AppPreferences {

  /**
   * Used only to reach the default SharedPreferences on each call.
   */
  private Context context;

  /**
   * Fetched once in the constructor through FileDatabase.getInstance, so every record call on this
   * object goes to that same instance.
   */
  private FileDatabase database;

  public AppPreferences(Context context) {
    this.context = context;
    database = FileDatabase.getInstance(context);
  }

  /**
   * Returns an empty string, not null, while store_os_version has never been set;
   * setStoreOsVersion writes it.
   */
  public String getStoreOsVersion() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("store_os_version", "");
  }

  /**
   * Defaults to false until setPlayServicesAvailable writes the same key.
   */
  public boolean isPlayServicesAvailable() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("play_services_available", false);
  }

  /**
   * False until setRateUsOrBusinessExtension stores true.
   */
  public boolean isRateUsOrBusinessExtension() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("rate_us_or_business_extension", false);
  }

  /**
   * Empty string until setReviewDescription stores text.
   */
  public String getReviewDescription() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("review_description", "");
  }

  /**
   * Returns 0 while no rating was stored; setReviewStars stores whatever int it is given, with no
   * range check.
   */
  public int getReviewStars() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getInt("review_stars", 0);
  }

  /**
   * Unlike most flags here this one defaults to true, so it reads true until
   * setShowRateAppDialog(false) is stored.
   */
  public boolean isShowRateAppDialog() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("show_rate_app_dialog", true);
  }

  /**
   * Defaults to true, so name order applies until setSortByName(false) is stored.
   */
  public boolean isSortByName() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("sort_by_name", true);
  }

  /**
   * Reads the same key with the same default as hasSubscription, so the two always return the same
   * value.
   */
  public boolean isUserSubscribed() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("user_subscribed", false);
  }

  /**
   * Empty string until setStoreUserDeviceModel stores a value.
   */
  public String getStoreUserDeviceModel() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("store_user_device_model", "");
  }

  // DATABASE

  public void saveFileList(ArrayList<ConversionJob> conversionJobs) {
    // Record methods forward to FileDatabase unchanged; any ordering or threading rules for them
    // are the database's.
    database.saveFileList(conversionJobs);
  }

  public void deleteFile(ConversionJob job) {
    database.deleteFile(job);
  }

  public void updateFileName(ConversionJob job, String newName) {
    database.updateFileName(job, newName);
  }

  /**
   * Pairs with isAddJobId, whose default is true, so storing false is the only way this flag reads
   * off.
   */
  public void setAddJobId(boolean value) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean("add_job_id", value).apply();
  }

  public void addFile(ConversionJob job) {
    database.addFile(job);
  }

  public void updateFileStatus(ConversionJob job) {
    database.updateFileStatus(job);
  }

  public void markFileProcessed(ConversionJob job) {
    database.markFileProcessed(job);
  }

  public void archiveFile(ConversionJob job) {
    database.archiveFile(job);
  }

  public void removeCompletedFile(ConversionJob job) {
    database.removeCompletedFile(job);
  }

  /**
   * Reads get_configuration_for_ml, the key written by setGetConfigurationForMl, defaulting to
   * true.
   */
  public boolean isConfigurationForMl() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("get_configuration_for_ml", true);
  }

  public void clearFile(ConversionJob job) {
    database.clearFile(job);
  }

  public void storeFile(ConversionJob job) {
    database.storeFile(job);
  }

  /**
   * apply updates the in-memory preferences at once and writes to disk in the background, so a
   * getter called right after this sees the new value.
   */
  public void setPlayServicesAvailable(boolean availablePlayServices) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean("play_services_available", availablePlayServices).apply();
  }

  /**
   * Written with commit in setFileCanceled, so the value is already on disk when that setter
   * returns.
   */
  public boolean isFileCanceled() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("file_canceled", false);
  }

  /**
   * Written with commit in setFileInProcess; defaults to false.
   */
  public boolean isFileInProcess() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("file_in_process", false);
  }

  /**
   * This and the other list getters return whatever list the database builds; this class adds no
   * filtering or sorting.
   */
  public ArrayList<ConversionJob> getRunningFiles() {
    return database.getRunningFiles();
  }

  public ArrayList<ConversionJob> getCompletedFiles() {
    return database.getCompletedFiles();
  }

  public ArrayList<ConversionJob> getFailedFiles() {
    return database.getFailedFiles();
  }

  public ArrayList<ConversionJob> getPendingFiles() {
    return database.getPendingFiles();
  }

  public ArrayList<ConversionJob> getAllFiles() {
    return database.getAllFiles();
  }

  /**
   * Defaults to true; setGetFilesFromDirectory writes the same key.
   */
  public boolean isGetFilesFromDirectory() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("get_files_from_directory", true);
  }

  /**
   * getString does not store its default, so until setInstanceId has run FileUtils.generateUuid()
   * is called again on every call; persist the id with setInstanceId before relying on it staying
   * the same.
   */
  public String getInstanceId() {
    return PreferenceManager.getDefaultSharedPreferences(context).getString("instance_id",
        FileUtils.generateUuid());
  }

  /**
   * Returns the built-in default address until setStoreIpAddressMl stores another one.
   */
  public String getStoreIpAddressMl() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("store_ip_address_ml", "203.0.113.10");
  }

  /**
   * False until setConfigurationSuccessful(true) is stored.
   */
  public boolean isConfigurationSuccessful() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("is_configuration_successful", false);
  }

  /**
   * Stored and returned as a String, default included, so any numeric comparison needs parsing
   * first.
   */
  public String getStoreLifetimeVersionMl() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("store_lifetime_version_ml", "10");
  }

  /**
   * Also a String, including its default; setStoreOfferTypeMl writes it.
   */
  public String getStoreOfferTypeMl() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("store_offer_type_ml", "1");
  }

  public void setFileOutputPath(ConversionJob job, String output) {
    database.setFileOutputPath(job, output);
  }

  /**
   * Writes the key read by isConfigurationSuccessful.
   */
  public void setConfigurationSuccessful(boolean isConfigurationFetched) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean("is_configuration_successful", isConfigurationFetched).apply();
  }

  public void insertFile(ConversionJob cdJob) {
    database.insertFile(cdJob);
  }

  public void setStoreOfferTypeMl(String offerType) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("store_offer_type_ml", offerType)
        .apply();
  }

  public void setStoreOsVersion(String osVersion) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("store_os_version", osVersion)
        .apply();
  }

  public void setStoreUserDeviceModel(String userDevice) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("store_user_device_model", userDevice)
        .apply();
  }

  /**
   * Pairs with getFirebaseToken, which returns null rather than an empty string while no token is
   * stored.
   */
  public void setFirebaseToken(String fToken) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("f_token", fToken)
        .apply();
  }

  /**
   * Defaults to true; setAddJobId writes the same key.
   */
  public boolean isAddJobId() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("add_job_id", true);
  }

  public void setGetFilesFromDirectory(boolean getFilesFromDirectory) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean("get_files_from_directory", getFilesFromDirectory).apply();
  }

  /**
   * String value like the other version getters; setStoreExtensionVersionMl writes it.
   */
  public String getStoreExtensionVersionMl() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("store_extension_version_ml", "10");
  }

  public void setShowRateAppDialog(boolean showRateDialog) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean("show_rate_app_dialog", showRateDialog).apply();
  }

  /**
   * Key carries an is_ prefix that must match isRateDialogShownForFirstTime.
   */
  public void setRateDialogShownForFirstTime(boolean firstTime) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean("is_rate_dialog_shown_for_first_time", firstTime).apply();
  }

  public void setSortByName(boolean sortByName) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean("sort_by_name", sortByName).apply();
  }

  public void saveFile(ConversionJob job) {
    database.saveFile(job);
  }

  public void setGetConfigurationForMl(boolean getConfigurationForMl) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean("get_configuration_for_ml", getConfigurationForMl).apply();
  }

  public void setReviewDescription(String reviewDescription) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putString("review_description", reviewDescription).apply();
  }

  public void setRateUsOrBusinessExtension(boolean rateUsDialog) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean("rate_us_or_business_extension", rateUsDialog).apply();
  }

  /**
   * Key must match isBusinessExtensionShownForFirstTime, which defaults to false.
   */
  public void setBusinessExtensionShownForFirstTime(boolean firstTime) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean("is_business_extension_shown_for_first_time", firstTime).apply();
  }

  /**
   * Takes a File and text rather than a ConversionJob; both go to the database unchanged.
   */
  public void saveFileContent(File saveFileContent, String fileOcr) {
    database.saveFileContent(saveFileContent, fileOcr);
  }

  /**
   * This is what makes getInstanceId stable; without it the getter falls back to its computed
   * default.
   */
  public void setInstanceId(String id) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putString("instance_id", id).apply();
  }

  public void setNetworkNotificationShown(boolean isShown) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean("network_notification_shown", isShown).apply();
  }

  /**
   * instance_id_stored is a separate flag from instance_id, so it only reflects what callers set
   * here, not whether setInstanceId ran.
   */
  public void setInstanceIdStored(boolean isStored) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean("instance_id_stored", isStored).apply();
  }

  public boolean isInstanceIdStored() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("instance_id_stored", false);
  }

  /**
   * Default is null, unlike the empty-string defaults of the other string getters here.
   */
  public String getFirebaseToken() {
    return PreferenceManager.getDefaultSharedPreferences(context).getString("f_token", null);
  }

  public void setStoreExtensionVersionMl(String extensionVersion) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("store_extension_version_ml", extensionVersion)
        .apply();
  }

  /**
   * False until setBusinessExtensionShowed(true) is stored.
   */
  public boolean isBusinessExtensionShowed() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("business_extension_showed", false);
  }

  public void setBusinessExtensionShowed(boolean businessExtension) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean("business_extension_showed", businessExtension).apply();
  }

  /**
   * Uses commit, which writes synchronously and returns only after the disk write;
   * setFileCanceled, setAllConversionsPurchase, setFileInProcess and setExtensionUnlocked do the
   * same, and each blocks the calling thread for that write.
   */
  public void setUserSubscribed(boolean userSubscription) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean("user_subscribed", userSubscription).commit();
  }

  public void setFileCanceled(boolean isFileCanceled) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean("file_canceled", isFileCanceled).commit();
  }

  /**
   * Empty string until setStoreCurrency stores a value.
   */
  public String getStoreCurrency() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("store_currency", "");
  }

  public void setStoreIpAddressMl(String ipAddress) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("store_ip_address_ml", ipAddress)
        .apply();
  }

  public void setStoreLifetimeVersionMl(String lifetimeVersion) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("store_lifetime_version_ml", lifetimeVersion)
        .apply();
  }

  /**
   * Pairs with isFileOpened, which defaults to false.
   */
  public void setFileOpened(boolean isFileOpened) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean("file_opened", isFileOpened)
        .apply();
  }

  public void setAllConversionsPurchase(boolean anyPurchase) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean("all_conversions_purchase", anyPurchase).commit();
  }

  public void setFileInProcess(boolean isFileInProcess) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean("file_in_process", isFileInProcess).commit();
  }

  public void setStoreCurrency(String currency) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("store_currency", currency)
        .apply();
  }

  /**
   * Stored as given; getReviewStars returns 0 until this runs.
   */
  public void setReviewStars(int reviewStars) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putInt("review_stars", reviewStars).apply();
  }

  public boolean isBusinessExtensionShownForFirstTime() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("is_business_extension_shown_for_first_time", false);
  }

  public boolean isFileOpened() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("file_opened", false);
  }

  public boolean isRateDialogShownForFirstTime() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("is_rate_dialog_shown_for_first_time", false);
  }

  /**
   * Read and written as a plain int by this and setRateDialogCounter; an increment is a read here
   * followed by a call to the setter with the new value.
   */
  public int getRateDialogCounter() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getInt("counter_rate_us_and_business_extension_dialog", 0);
  }

  public void discardFile(ConversionJob job) {
    database.discardFile(job);
  }

  public void restoreFile(ConversionJob job) {
    database.restoreFile(job);
  }

  /**
   * Written with commit by setAllConversionsPurchase; defaults to false.
   */
  public boolean isAllConversionsPurchase() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("all_conversions_purchase", false);
  }

  /**
   * Same key and default as isUserSubscribed.
   */
  public boolean hasSubscription() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("user_subscribed", false);
  }

  public void setRateDialogCounter(int value) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putInt("counter_rate_us_and_business_extension_dialog", value).apply();
  }

  public void updateFileOutput(ConversionJob job, String pdfUri) {
    database.updateFileOutput(job, pdfUri);
  }

  /**
   * Defaults to true; setMlPricingActive(false) is stored when the pricing service cannot be
   * reached.
   */
  public boolean isMlEnabled() {
    // Reads ml_pricing_active, the key setMlPricingActive writes.
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("ml_pricing_active", true);
  }

  public void setMlPricingActive(boolean mlPricingActive) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean("ml_pricing_active", mlPricingActive).apply();
  }

  /**
   * No getter in this class reads ml_reachable; the same holds for network_notification_shown,
   * product_version, language_id and extension_unlocked.
   */
  public void setMlReachable(boolean mlReachable) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean("ml_reachable", mlReachable).apply();
  }

  public void setProductVersion(String productVersion) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("product_version", productVersion)
        .apply();
  }

  public void setLanguageId(String languageId) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("language_id", languageId)
        .apply();
  }

  /**
   * Defaults to true: the push token, when there is one, is sent with each upload.
   */
  public boolean isPushEnabled() {
    // This class has no setter for push_enabled, so through it the key only reads its default of
    // true.
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("push_enabled", true);
  }

  /**
   * user_id, country_code and referrer have no setter in this class and read as empty strings
   * until stored.
   */
  public String getUserId() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("user_id", "");
  }

  public String getCountryCode() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("country_code", "");
  }

  public String getReferrer() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("referrer", "");
  }

  public void setExtensionUnlocked(boolean extensionUnlocked) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean("extension_unlocked", extensionUnlocked).commit();
  }

  /**
   * unlimited, limit_enforced and counting_enabled likewise have only getters here, each
   * defaulting to false.
   */
  public boolean isUnlimited() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("unlimited", false);
  }

  public boolean isLimitEnforced() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("limit_enforced", false);
  }

  public boolean isCountingEnabled() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("counting_enabled", false);
  }

  /**
   * Returns 0 until setConversionCount stores a value; the count changes only by a caller reading
   * it and writing the new total.
   */
  public int getConversionCount() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getInt("conversion_count", 0);
  }

  public void setConversionCount(int conversionCount) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putInt("conversion_count", conversionCount).apply();
  }

  /**
   * The conversion service's upload address; the service's own address is the default.
   */
  public String getUploadUrl() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("upload_url", "https://www.pdfservice.example/mobile/v3/upload.php");
  }

  /**
   * Stored with apply, so getUploadUrl sees the new address immediately.
   */
  public void setUploadUrl(String uploadUrl) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("upload_url", uploadUrl)
        .apply();
  }

  /**
   * The pricing service's host (and port); the service's own address is the default.
   */
  public String getPricingServiceAddress() {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("pricing_service_address", "203.0.113.20");
  }

  /**
   * Overrides the default returned by getPricingServiceAddress.
   */
  public void setPricingServiceAddress(String address) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("pricing_service_address", address)
        .apply();
  }
}
