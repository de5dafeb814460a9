/*
 * A persistent entity for one product update, identified by its product together with its id, that
 * tracks the update from backoffice data through download and installation.
 * setValuesFromDranobexBackofficeUpdate fills the descriptive fields and the installer. The Status
 * value drives the predicate methods, and embedded objects hold download and installation
 * progress. setStatus raises a flag whenever the status really changes;
 * setProfileDataServerSyncDate clears it; getProfileData builds the map to send. An installation
 * is recorded by calling startInstallationAttempt, setting the final status, then calling
 * finishInstallationAttempt, which turns that status into the attempt's result.
 */
package com.dranobex.download.client.update.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dranobex.download.client.product.domain.NotificationSource;
import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.profile.data.domain.ProfileDataConstants;
import com.dranobex.download.client.support.DateTimeAdapter;
import com.dranobex.download.client.update.adapter.dto.InstallationStatusDto;
import com.dranobex.download.client.update.adapter.dto.DranobexBackofficeUpdate;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "update")
@IdClass(UpdateId.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Update implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(Update.class);

    private static final long serialVersionUID = 1L;

    /**
     * Upper bound applied by limitInstallationAttempts each time startInstallationAttempt adds a
     * new attempt.
     */
    private static final int MAX_AMOUNT_OF_INSTALL_ATTEMPTS = 10;

    /**
     * Part of the composite key with id, required and loaded eagerly together with the update.
     */
    @Id
    @ManyToOne(optional = false, fetch = FetchType.EAGER)
    private Product product = new Product();

    @Embedded
    private Installer installer = new Installer();

    @Embedded
    private DownloadStatus downloadStatus = new DownloadStatus();

    @Embedded
    private InstallationStatus installationStatus = new InstallationStatus();

    /**
     * Owned by InstallationAttempt.update; with cascade ALL and orphanRemoval, attempts dropped
     * from this list are deleted when the update is saved.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "update")
    private List<InstallationAttempt> installationAttempts = new ArrayList<InstallationAttempt>();

    @Id
    private String id;

    private String category;
    private String title;

    @Column(length = 100000)
    private String description;

    private LocalDateTime releaseDate;

    private LocalDateTime installationDeadlineDate;
    private LocalDateTime scheduledInstallationDate;
    private LocalDateTime installationDate;
    /**
     * Stays null until the first sync, and a null value alone makes shouldSendProfileData() return
     * true.
     */
    private LocalDateTime profileDataServerSyncDate;
    private LocalDateTime lastConnectedToWifiDate;
    private LocalDateTime expirationDate;

    private boolean visible;

    /**
     * Set by setStatus on a real status change and cleared by setProfileDataServerSyncDate.
     */
    private boolean shouldSendProfileData;

    @Enumerated(EnumType.STRING)
    private Status status;

    @Enumerated(EnumType.STRING)
    private NotificationSource source;

    @Enumerated(EnumType.STRING)
    private UpdateType type;

    /**
     * Stored in a separate table joined on update id, version and product code, one row per
     * property name.
     */
    @ElementCollection
    @CollectionTable(name = "update_additional_properties", joinColumns = {
            @JoinColumn(name = "UPDATEID", referencedColumnName = "ID"),
            @JoinColumn(name = "VERSION", referencedColumnName = "VERSION"),
            @JoinColumn(name = "PRODUCTCODE", referencedColumnName = "PRODUCTCODE") })
    @MapKeyColumn(name = "PROPERTY_NAME")
    @Column(name = "PROPERTY_VALUE")
    private Map<String, String> additionalProperties = new HashMap<>();

    /**
     * Overwrites descriptive fields on every call, so repeated syncs keep the latest backoffice
     * values while local progress fields stay as they are.
     */
    public void setValuesFromDranobexBackofficeUpdate(final DranobexBackofficeUpdate dranobexBackofficeUpdate) {
        this.id = dranobexBackofficeUpdate.id();
        this.category = dranobexBackofficeUpdate.categoryId();
        this.title = dranobexBackofficeUpdate.title();
        this.description = dranobexBackofficeUpdate.description();
        this.releaseDate = dranobexBackofficeUpdate.releaseDate();
        this.installationDeadlineDate = dranobexBackofficeUpdate.installationDeadline();
        this.expirationDate = dranobexBackofficeUpdate.expirationDate();

        // Unknown backoffice ids map to MANDATORY.
        this.type = UpdateType.getUpdateTypeFromDranobexBackofficeId(dranobexBackofficeUpdate.updateTypeId());

        // Only an INACTIVE update goes back to NEW with its download cleared; a fresh entity with
        // a null status counts as enabled and is left untouched. Unlike reset(), visibility is not
        // changed here.
        if (!isEnabled()) {
            setStatus(Status.NEW);
            resetDownloadStatus();
        }

        this.installer.setValuesFromDranobexBackofficeInstaller(dranobexBackofficeUpdate.installer());
    }

    public boolean canBeDisabled() {
        return !Status.CANNOT_DISABLE_STATUSES.contains(this.status);
    }

    public boolean isInstalled() {
        return this.status == Status.INSTALLED;
    }

    public boolean isInstalling() {
        return Status.INSTALLING_STATUSES.contains(this.status);
    }

    public boolean isPendingInstallation() {
        return Status.PENDING_INSTALL_STATUSES.contains(this.status);
    }

    public boolean hasInstallationFailed() {
        return this.status == Status.INSTALLATION_FAILED;
    }

    public boolean needsToBeDownloaded() {
        return Status.PENDING_DOWNLOAD_STATUSES.contains(this.status);
    }

    public boolean hasPartiallyDownloaded() {
        return this.status == Status.DOWNLOAD_PAUSED;
    }

    public boolean isDownloading() {
        return this.status == Status.DOWNLOADING;
    }

    /**
     * True for any pending-install, installing or installed status.
     */
    public boolean isDownloaded() {
        return isPendingInstallation() || isInstalled() || isInstalling();
    }

    public void delayInstallation(final int delay, final int delayUnit) {

        // The delay is added to the current local time; how delayUnit is read is up to
        // DateTimeAdapter.
        final LocalDateTime scheduledInstallationDate = DateTimeAdapter.addValueToDateTime(LocalDateTime.now(), delay,
                delayUnit);
        setScheduledInstallationDate(scheduledInstallationDate);
    }

    public boolean shouldSendProfileData() {
        // True if the update was never synced or its status has changed since the last sync.
        return this.profileDataServerSyncDate == null || this.shouldSendProfileData;
    }

    /**
     * Flags and counters are stored as strings, while download speed and the attempt list keep
     * their own types. Optional keys are added only when they carry a value.
     */
    public Map<String, Object> getProfileData() {
        final Map<String, Object> profileData = new HashMap<>();

        profileData.put(ProfileDataConstants.PROFILE_DATA_DOWNLOADED, Boolean.toString(isDownloaded()));

        // Speed is reported only for an update that has downloaded and has a positive measured
        // speed.
        if (isDownloaded() && this.downloadStatus.getCurrentDownloadSpeedInBytesPerSec() > 0.0) {
            profileData.put(ProfileDataConstants.PROFILE_DATA_PACKAGE_DOWNLOAD_SPEED, this.downloadStatus.getCurrentDownloadSpeedInBytesPerSec());
        }

        if (StringUtils.isNotBlank(this.downloadStatus.getLastDownloadError())) {
            profileData.put(ProfileDataConstants.PROFILE_DATA_LAST_DOWNLOAD_ERROR, this.downloadStatus.getLastDownloadError());
        }

        profileData.put(ProfileDataConstants.PROFILE_DATA_INSTALLED, Boolean.toString(isInstalled()));
        profileData.put(ProfileDataConstants.PROFILE_DATA_INSTALLATION_ERRORS, Boolean.toString(hasInstallationFailed()));
        profileData.put(ProfileDataConstants.PROFILE_DATA_USER_POSTPONES_COUNT, Integer.toString(this.installationStatus.getPostponeCounter()));

        if (isInstalled()) {
            // installationDate has no zone, so it is read as system-local time and converted. For
            // example, 10:00 on a UTC+2 machine is sent as 08:00 UTC in ISO form.
            if (getInstallationDate() != null) {
                final ZonedDateTime installedDateCurrentZone = getInstallationDate()
                        .atZone(ZoneId.systemDefault());
                final ZonedDateTime installedDateUtcZone = installedDateCurrentZone
                        .withZoneSameInstant(ZoneId.of("UTC"));

                final String installedDateAsUtcIsoString = DateTimeAdapter
                        .formatToZonedDateTimeToISO(installedDateUtcZone);

                profileData.put(ProfileDataConstants.PROFILE_DATA_INSTALLED_DATE, installedDateAsUtcIsoString);
            }
        } else if (hasInstallationFailed()) {
            if (StringUtils.isNotBlank(getInstallationStatus().getCurrentTask())) {
                profileData.put(ProfileDataConstants.PROFILE_DATA_INSTALLATION_FAILED_TASK, getInstallationStatus().getCurrentTask());
            }

            if (StringUtils.isNotBlank(getInstallationStatus().getResultCode())) {
                profileData.put(ProfileDataConstants.PROFILE_DATA_INSTALLATION_EXIT_CODE, getInstallationStatus().getResultCode());
            }
        }

        // Uses the sorted copy from getInstallationAttempts, not the live list.
        profileData.put(ProfileDataConstants.PROFILE_DATA_INSTALLATION_ATTEMPTS, getInstallationAttempts());

        if (StringUtils.isNotBlank(this.id)) {
            profileData.put(ProfileDataConstants.PROFILE_DATA_UPDATE_ID, this.id);
        }

        // A null status is reported as the unknown constant instead of failing.
        profileData.put(ProfileDataConstants.PROFILE_DATA_UPDATE_STATUS, this.status != null ? this.status.toString() : ProfileDataConstants.PROFILE_DATA_UNKNOWN);

        return profileData;
    }

    public String getProductCode() {
        return getProduct().getProductCode();
    }

    public String getProductDisplayName() {
        // Returns a fixed name whatever the product is.
        return "DAVIE4";
    }

    /**
     * Copies progress fields from the installer report. The result code is not among them;
     * finishInstallationAttempt later reads it from installationStatus.
     */
    public void updateInstallationStatus(final InstallationStatusDto installationStatusDto) {
        this.installationStatus.setTotalNrOfTasks(installationStatusDto.totalNrOfTasks());
        this.installationStatus.setTaskCounter(installationStatusDto.taskCounter());
        this.installationStatus.setCurrentTask(installationStatusDto.currentTask());
        this.installationStatus.setExceptions(installationStatusDto.exceptions());
    }

    /**
     * Goes through setStatus, so a real change marks profile data for sending.
     */
    public void disable() {
        setStatus(Status.INACTIVE);
        setVisible(false);
        resetDownloadStatus();
    }

    public void reset() {
        setStatus(Status.NEW);
        setVisible(true);
        resetDownloadStatus();
    }

    /**
     * Also clears download progress through resetDownloadStatus.
     */
    public void failChecksum() {
        setStatus(Status.FAIL_CHECKSUM);
        resetDownloadStatus();
    }

    public void resetDownloadStatus() {
        getDownloadStatus().setInitialValues();
    }

    /**
     * At most one attempt is in progress at a time; a second start call only logs a warning. The
     * start time is taken in UTC, and the list is trimmed right after the add.
     */
    public void startInstallationAttempt() {
        if (getCurrentInstallationAttempt() == null) {
            final InstallationAttempt installationAttempt = new InstallationAttempt();
            installationAttempt.setUpdate(this);
            installationAttempt.setStartTimestamp(LocalDateTime.now(ZoneId.of("UTC")));
            installationAttempt.setResult(InstallationAttemptResult.IN_PROGRESS);
            this.installationAttempts.add(installationAttempt);
            limitInstallationAttempts(MAX_AMOUNT_OF_INSTALL_ATTEMPTS);
            logger.debug("Started installation attempt");
        } else {
            logger.warn("Didn't started installation attempt because one is still in-progress");
        }
    }

    /**
     * Null task, result code or exceptions are saved as empty strings. The result comes from the
     * current status, so the final status must already be set. The status must not be null,
     * because a switch on a null enum throws NullPointerException.
     */
    public void finishInstallationAttempt() {
        final InstallationAttempt installationAttempt = getCurrentInstallationAttempt();
        if (installationAttempt != null) {
            final String lastAttemptedTask = installationStatus.getCurrentTask() != null
                    ? installationStatus.getCurrentTask()
                    : "";
            final String resultCode = installationStatus.getResultCode() != null ? installationStatus.getResultCode()
                    : "";
            final String exceptions = installationStatus.getExceptions() != null ? installationStatus.getExceptions()
                    : "";

            installationAttempt.setEndTimestamp(LocalDateTime.now(ZoneId.of("UTC")));
            installationAttempt.setLastAttemptedTask(lastAttemptedTask);
            installationAttempt.setResultCode(resultCode);
            installationAttempt.setExceptions(exceptions);
            installationAttempt.setResult(getInstallationAttemptResultForStatus());

            logger.debug("Finished installation attempt: {}", installationAttempt);
        } else {
            logger.warn("Didn't finished installation attempt because there isn't one in-progress");
        }
    }

    /**
     * FAIL_CHECKSUM and INACTIVE also count as FAILED; any status outside the cases gives UNKNOWN.
     */
    private InstallationAttemptResult getInstallationAttemptResultForStatus() {
        InstallationAttemptResult result;
        switch (this.status) {
            case INSTALLED:
                result = InstallationAttemptResult.SUCCESS;
                break;
            case INSTALLATION_CANCELED:
                result = InstallationAttemptResult.CANCELED;
                break;
            case INSTALLATION_FAILED:
                result = InstallationAttemptResult.FAILED;
                break;
            case FAIL_CHECKSUM:
                result = InstallationAttemptResult.FAILED;
                break;
            case INACTIVE:
                result = InstallationAttemptResult.FAILED;
                break;
            default:
                result = InstallationAttemptResult.UNKNOWN;
                break;
        }
        return result;
    }

    /**
     * Among attempts still IN_PROGRESS, picks the one with the latest start timestamp, or null if
     * there are none. It locks on this update.
     */
    public synchronized InstallationAttempt getCurrentInstallationAttempt() {
        return this.installationAttempts.stream()
                .filter(attempt -> attempt.getResult().equals(InstallationAttemptResult.IN_PROGRESS))
                .max((first, second) -> first.getStartTimestamp().compareTo(second.getStartTimestamp())).orElse(null);
    }

    public List<InstallationAttempt> getInstallationAttempts() {
        // Returns an unmodifiable copy sorted by InstallationAttempt's natural order, so changes
        // to it never reach the entity.
        return this.installationAttempts.stream().sorted().toList();
    }

    protected void setInstallationAttempts(List<InstallationAttempt> installationAttempts) {
        this.installationAttempts = installationAttempts;
    }

    /**
     * Runs only when the size reaches the limit. It keeps the first limit entries in natural order
     * and puts them in a new list; at exactly 10 nothing is dropped, at 11 one is.
     */
    private void limitInstallationAttempts(int limit) {
        if (this.installationAttempts.size() >= limit) {
            this.installationAttempts = this.installationAttempts.stream().sorted().limit(limit)
                    .collect(Collectors.toCollection(ArrayList::new));
        }
    }

    /**
     * Setters accept null; this getter and the three below replace null with a new empty instance,
     * so callers never get null.
     */
    public Product getProduct() {
        if (this.product == null) {
            this.product = new Product();
        }
        return this.product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Installer getInstaller() {
        if (this.installer == null) {
            this.installer = new Installer();
        }
        return this.installer;
    }

    public void setInstaller(Installer installer) {
        this.installer = installer;
    }

    public DownloadStatus getDownloadStatus() {
        if (this.downloadStatus == null) {
            this.downloadStatus = new DownloadStatus();
        }
        return this.downloadStatus;
    }

    public void setDownloadStatus(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public InstallationStatus getInstallationStatus() {
        if (this.installationStatus == null) {
            this.installationStatus = new InstallationStatus();
        }
        return this.installationStatus;
    }

    public void setInstallationStatus(InstallationStatus installationStatus) {
        this.installationStatus = installationStatus;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LocalDateTime getReleaseDate() {
        return this.releaseDate;
    }

    public void setReleaseDate(LocalDateTime releaseDate) {
        this.releaseDate = releaseDate;
    }

    public LocalDateTime getInstallationDeadlineDate() {
        // A missing deadline is stored as one minute before now, so it is already past. For
        // example, a first call at 12:00 stores 11:59 and later calls return that value.
        if (this.installationDeadlineDate == null) {
            this.installationDeadlineDate = LocalDateTime.now().minusMinutes(1);
        }
        return this.installationDeadlineDate;
    }

    public void setInstallationDeadlineDate(LocalDateTime installationDeadlineDate) {
        this.installationDeadlineDate = installationDeadlineDate;
    }

    public LocalDateTime getScheduledInstallationDate() {
        return this.scheduledInstallationDate;
    }

    public void setScheduledInstallationDate(LocalDateTime scheduledInstallationDate) {
        this.scheduledInstallationDate = scheduledInstallationDate;
    }

    public LocalDateTime getInstallationDate() {
        return this.installationDate;
    }

    public void setInstallationDate(LocalDateTime installationDate) {
        this.installationDate = installationDate;
    }

    public LocalDateTime getExpirationDate() {
        return this.expirationDate;
    }

    public void setExpirationDate(LocalDateTime expirationDate) {
        this.expirationDate = expirationDate;
    }

    public LocalDateTime getProfileDataServerSyncDate() {
        return this.profileDataServerSyncDate;
    }

    /**
     * Recording a sync also clears the pending-send flag that setStatus raises.
     */
    public void setProfileDataServerSyncDate(LocalDateTime profileDataServerSyncDate) {
        this.profileDataServerSyncDate = profileDataServerSyncDate;
        this.shouldSendProfileData = false;
    }

    public LocalDateTime getLastConnectedToWifiDate() {
        return this.lastConnectedToWifiDate;
    }

    public void setLastConnectedToWifiDate(LocalDateTime lastConnectedToWifiDate) {
        this.lastConnectedToWifiDate = lastConnectedToWifiDate;
    }

    public boolean isEnabled() {
        // False only for INACTIVE; a null status counts as enabled.
        return this.status != Status.INACTIVE;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Status getStatus() {
        return this.status;
    }

    public void setStatus(Status status) {
        // Setting the same status again leaves the flag as it is, so only real transitions trigger
        // a resend.
        if (status != this.status) {
            this.shouldSendProfileData = true;
        }
        this.status = status;
    }

    public NotificationSource getSource() {
        return this.source;
    }

    public void setSource(NotificationSource source) {
        this.source = source;
    }

    public UpdateType getType() {
        return this.type;
    }

    public void setType(UpdateType type) {
        this.type = type;
    }

    public Map<String, String> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Blank names or values are ignored without error; an existing name is overwritten.
     */
    public void addAdditionalProperty(String propertyName, String propertyValue) {
        if (StringUtils.isNotBlank(propertyName) && StringUtils.isNotBlank(propertyValue)) {
            this.additionalProperties.put(propertyName, propertyValue);
        }
    }

    /**
     * Returns an empty string instead of null when the name is blank or not present.
     */
    public String findAdditionalProperty(String propertyName) {
        return StringUtils.isNotBlank(propertyName) && this.additionalProperties.containsKey(propertyName)
                ? this.additionalProperties.get(propertyName)
                : "";
    }

    @Override
    public int hashCode() {
        // Uses only id and product code. equals also compares source, so objects that differ only
        // in source share a hash but are not equal.
        return Objects.hash(this.id, getProductCode());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Update other &&
                (Objects.equals(this.id, other.id)
                        && Objects.equals(getProductCode(), other.getProductCode())
                        && Objects.equals(this.source, other.source));
    }

    @Override
    public String toString() {
        return "Update [product=" + this.product + ", id=" + this.id + ", title=" + this.title + ", status="
                + this.status + ", source=" + this.source + "]";
    }
}
