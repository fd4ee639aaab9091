/*
 * Holds one catalog product as Gson reads it from the service's JSON, with SerializedName mapping
 * keys that differ from field names. It also carries client-side state: download status and
 * progress, price, a store product id and a title used for sorting. Identity rests on the LIN,
 * because equals and hashCode compare LINs and a product without one matches only itself. The
 * sorting title is the title with a leading The, A or An removed. setTitle refreshes it, and
 * getSortingTitle computes it lazily. Sub-packages are a nested set of products held in packages.
 */
package com.ixnonia.android.common.services.product.model;

import com.google.gson.annotations.SerializedName;
import com.ixnonia.android.common.Utils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Transient fields are skipped by both Java serialization and Gson, so they come back null after
 * either round trip.
 */
public class Product implements Serializable
{
    private String lin;

    private String title;

    private String subTitle;

    @SerializedName("seriesName")
    private String seriesName;

    @SerializedName("shortName")
    private String shortName;

    private Date publicationDate;

    /**
     * The JSON key description fills longDescription, and shortDescription keeps its own key.
     */
    @SerializedName("description")
    private String longDescription;

    @SerializedName("shortDescription")
    private String shortDescription;

    private String eIsbn;

    private String pIsbn;

    private Integer pageCount;

    private String publisher;

    private String videoUrl;

    private String crossId;

    private String wsPartNum;

    @SerializedName("volumeCount")
    private Integer volumeCount;

    @SerializedName("maxDevices")
    private Integer maxDevices;

    @SerializedName("maxDownloads")
    private Integer maxDownloads;

    private Set<Category> categories;

    @SerializedName("contributors")
    private Set<Contributor> contributorList;

    /**
     * The flags are Boolean objects, so a key absent from the JSON leaves the field null rather
     * than false.
     */
    @SerializedName("isActive")
    private Boolean activeFl;

    @SerializedName("isDownloadable")
    private Boolean downloadableFl;

    @SerializedName("isDefaultInLibrary")
    private Boolean defaultInLibraryFl;

    @SerializedName("isExclusive")
    private Boolean exclusiveFl;

    @SerializedName("isSeries")
    private Boolean seriesFl;

    @SerializedName("isBundle")
    private Boolean bundleFl;

    @SerializedName("isShowInStore")
    private Boolean showInStoreFl;

    @SerializedName("isShowInLibrary")
    private Boolean showInLibraryFl;

    @SerializedName("isExpandable")
    private Boolean expandableFl;

    @SerializedName("isRetailFiltered")
    private Boolean filterFl;

    @SerializedName("isFree")
    private Boolean freeFl;

    @SerializedName("isSellable")
    private Boolean sellableFl;

    @SerializedName("isReleased")
    private Boolean releaseFl;

    @SerializedName("isAllow24HourRental")
    private Boolean allow24HourRentalFl;

    @SerializedName("isAllow30DayRental")
    private Boolean allow30DayRentalFl;

    private String contentId;

    /**
     * Not part of the service JSON; price and googleProductId must be set again after
     * deserializing.
     */
    private transient String price;

    private transient String googleProductId;

    /**
     * Filled from the metadataLastUpdated key, one of the default return properties ProductService
     * requests.
     */
    @SerializedName("metadataLastUpdated")
    private Date parLastedUpdated;

    /**
     * Filled from the JSON key packages and exposed through getSubPackages and setSubPackages.
     */
    private Set<Product> packages;

    @SerializedName("publisherType")
    private String publisherType;

    @SerializedName("publisherImprint")
    private String publisherImprint;

    @SerializedName("brightcoveVideoId")
    private String brightcoveVideoId;

    @SerializedName("ageGroup")
    private String ageGroup;

    @SerializedName("primarySetId")
    private String primarySetId;

    @SerializedName("isJoinSetItems")
    private Boolean joinSetItemsFl;

    @SerializedName("isPreRelease")
    private Boolean preReleaseFl;

    @SerializedName("language")
    private String language;

    @SerializedName("itemStatus")
    private String itemStatus;

    /**
     * Unlike price, downloadStatus, downloadProgress and doNotShowInLibrary are not transient, so
     * Gson and Java serialization include them.
     */
    private String downloadStatus;

    /**
     * Starts at -1 rather than 0, so a product whose progress was never set can be told apart from
     * one at progress 0.
     */
    private int downloadProgress = -1;

    private Boolean doNotShowInLibrary = false;

    /**
     * Null after deserialization; getSortingTitle rebuilds it from title on first use.
     */
    private transient String sortingTitle;

    /**
     * Matches The, A or An as a whole, case-sensitive word at the very start, followed by
     * whitespace. For example, "The Hobbit" matches, while "Anne Green" and "the Hobbit" do not.
     */
    private static final Pattern TITLE_COMMON_WORD_PATTERN =
            Pattern.compile("^(\\bThe\\b|\\bA\\b|\\bAn\\b)([\\s]+)");

    public void setDownloadStatus(String downloadStatus)
    {
        this.downloadStatus = downloadStatus;
    }

    public String getDownloadStatus()
    {
        // A null status is replaced by an empty string and stored, so callers never receive null.
        if (downloadStatus == null)
        {
            downloadStatus = "";
        }
        return downloadStatus;
    }

    public void setDownloadProgress(int downloadProgress)
    {
        this.downloadProgress = downloadProgress;
    }

    public int getDownloadProgress()
    {
        return downloadProgress;
    }

    /**
     * Defaults every unset flag to false.
     */
    private void onCreate()
    {
        // Every Boolean flag except allow24HourRentalFl and allow30DayRentalFl is set to false
        // when null; the two rental flags keep whatever value they have, null included.
        if (activeFl == null)
        {
            activeFl = false;
        }

        if (downloadableFl == null)
        {
            downloadableFl = false;
        }

        if (defaultInLibraryFl == null)
        {
            defaultInLibraryFl = false;
        }

        if (exclusiveFl == null)
        {
            exclusiveFl = false;
        }

        if (seriesFl == null)
        {
            seriesFl = false;
        }

        if (bundleFl == null)
        {
            bundleFl = false;
        }

        if (showInStoreFl == null)
        {
            showInStoreFl = false;
        }

        if (showInLibraryFl == null)
        {
            showInLibraryFl = false;
        }

        if (expandableFl == null)
        {
            expandableFl = false;
        }

        if (freeFl == null)
        {
            freeFl = false;
        }

        if (sellableFl == null)
        {
            sellableFl = false;
        }

        if (releaseFl == null)
        {
            releaseFl = false;
        }

        if (filterFl == null)
        {
            filterFl = false;
        }

        if (joinSetItemsFl == null)
        {
            joinSetItemsFl = false;
        }

        if (preReleaseFl == null)
        {
            preReleaseFl = false;
        }
    }

    public String getLin()
    {
        return lin;
    }

    public void setLin(String lin)
    {
        this.lin = lin;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
        // Keeps sortingTitle in step with title. Gson sets fields directly without calling
        // setters, so parsed products rely on the lazy path in getSortingTitle instead.
        updateSortingTitle();
    }

    public String getSubTitle()
    {
        return subTitle;
    }

    public void setSubTitle(String subTitle)
    {
        this.subTitle = subTitle;
    }

    public String getShortName()
    {
        return shortName;
    }

    public void setShortName(String shortName)
    {
        this.shortName = shortName;
    }

    public Date getPublicationDate()
    {
        return publicationDate;
    }

    public void setPublicationDate(Date publicationDate)
    {
        this.publicationDate = publicationDate;
    }

    public String getLongDescription()
    {
        return longDescription;
    }

    public void setLongDescription(String longDescription)
    {
        this.longDescription = longDescription;
    }

    public String geteIsbn()
    {
        return eIsbn;
    }

    public void seteIsbn(String eIsbn)
    {
        this.eIsbn = eIsbn;
    }

    public String getpIsbn()
    {
        return pIsbn;
    }

    public void setpIsbn(String pIsbn)
    {
        this.pIsbn = pIsbn;
    }

    public Integer getPageCount()
    {
        return pageCount;
    }

    public void setPageCount(Integer pageCount)
    {
        this.pageCount = pageCount;
    }

    public String getPublisher()
    {
        return publisher;
    }

    public void setPublisher(String publisher)
    {
        this.publisher = publisher;
    }

    public String getVideoUrl()
    {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl)
    {
        this.videoUrl = videoUrl;
    }

    public String getCrossId()
    {
        return crossId;
    }

    public void setCrossId(String crossId)
    {
        this.crossId = crossId;
    }

    public Boolean getActiveFl()
    {
        return activeFl;
    }

    public void setActiveFl(Boolean activeFl)
    {
        this.activeFl = activeFl;
    }

    public Boolean getDownloadableFl()
    {
        return downloadableFl;
    }

    public void setDownloadableFl(Boolean downloadableFl)
    {
        this.downloadableFl = downloadableFl;
    }

    public Boolean getDefaultInLibraryFl()
    {
        return defaultInLibraryFl;
    }

    public void setDefaultInLibraryFl(Boolean defaultInLibraryFl)
    {
        this.defaultInLibraryFl = defaultInLibraryFl;
    }

    public Boolean getExclusiveFl()
    {
        return exclusiveFl;
    }

    public void setExclusiveFl(Boolean exclusiveFl)
    {
        this.exclusiveFl = exclusiveFl;
    }

    public Boolean getSeriesFl()
    {
        return seriesFl;
    }

    public void setSeriesFl(Boolean seriesFl)
    {
        this.seriesFl = seriesFl;
    }

    public Boolean getBundleFl()
    {
        return bundleFl;
    }

    public void setBundleFl(Boolean bundleFl)
    {
        this.bundleFl = bundleFl;
    }

    public Boolean getShowInStoreFl()
    {
        return showInStoreFl;
    }

    public void setShowInStoreFl(Boolean showInStoreFl)
    {
        this.showInStoreFl = showInStoreFl;
    }

    public Boolean getShowInLibraryFl()
    {
        return showInLibraryFl;
    }

    public void setShowInLibraryFl(Boolean showInLibraryFl)
    {
        this.showInLibraryFl = showInLibraryFl;
    }

    public Boolean getExpandableFl()
    {
        return expandableFl;
    }

    public void setExpandableFl(Boolean expandableFl)
    {
        this.expandableFl = expandableFl;
    }

    public Set<Category> getCategories()
    {
        return categories;
    }

    public void setCategories(Set<Category> categories)
    {
        this.categories = categories;
    }

    public void addCategory(Category category)
    {
        // The set is created on first add. Adding a Category equal to one already present leaves
        // the set unchanged.
        if (categories == null)
        {
            categories = new HashSet<Category>();
        }
        categories.add(category);
    }

    public String getPrice()
    {
        return price;
    }

    public void setPrice(String price)
    {
        this.price = price;
    }

    public String getGoogleProductId()
    {
        return googleProductId;
    }

    public void setGoogleProductId(String googleProductId)
    {
        this.googleProductId = googleProductId;
    }

    public Set<Contributor> getContributorList()
    {
        return contributorList;
    }

    public void setContributorList(Set<Contributor> contributorList)
    {
        this.contributorList = contributorList;
    }

    public Boolean getSellableFl()
    {
        return sellableFl;
    }

    public void setSellableFl(Boolean sellableFl)
    {
        this.sellableFl = sellableFl;
    }

    public Boolean getReleaseFl()
    {
        return releaseFl;
    }

    public void setReleaseFl(Boolean releaseFl)
    {
        this.releaseFl = releaseFl;
    }

    public Boolean getFreeFl()
    {
        return freeFl;
    }

    public void setFreeFl(Boolean freeFl)
    {
        this.freeFl = freeFl;
    }

    public String getContentId()
    {
        return contentId;
    }

    public void setContentId(String value)
    {
        // A null argument is ignored and the old contentId is kept. Other values are upper-cased
        // with the default locale, so "ab12" is stored as "AB12". Values Gson writes directly skip
        // this step.
        if (value != null)
        {
            contentId = value.toUpperCase();
        }
    }

    public String getWsPartNum()
    {
        return wsPartNum;
    }

    public void setWsPartNum(String wsPartNum)
    {
        this.wsPartNum = wsPartNum;
    }

    public Integer getVolumeCount()
    {
        return volumeCount;
    }

    public void setVolumeCount(Integer volumeCount)
    {
        this.volumeCount = volumeCount;
    }

    public Integer getMaxDevices()
    {
        return maxDevices;
    }

    public void setMaxDevices(Integer maxDevices)
    {
        this.maxDevices = maxDevices;
    }

    public Integer getMaxDownloads()
    {
        return maxDownloads;
    }

    public void setMaxDownloads(Integer maxDownloads)
    {
        this.maxDownloads = maxDownloads;
    }

    public String getShortDescription()
    {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription)
    {
        this.shortDescription = shortDescription;
    }

    public void updateSortingTitle()
    {
        // A null or empty title is copied as it is, so the sorting title is then null or empty
        // too.
        if (title == null || title.isEmpty())
        {
            sortingTitle = title;
        } else
        {
            // The pattern is anchored to the start and is not multiline, so only one leading
            // article goes. "A The Tale" becomes "The Tale", and "The  Hobbit " becomes "Hobbit"
            // once trim drops the trailing space.
            final Matcher m = TITLE_COMMON_WORD_PATTERN.matcher(title);
            sortingTitle = m.replaceAll("").trim();
        }
    }

    public String getSortingTitle()
    {
        // When title is null, sortingTitle stays null, and every call repeats this recomputation.
        if (sortingTitle == null)
        {
            updateSortingTitle();
        }
        return sortingTitle;
    }

    public void setSortingTitle(String sortingTitle)
    {
        // An explicit value holds until the next setTitle or updateSortingTitle call replaces it.
        this.sortingTitle = sortingTitle;
    }

    public Boolean getFilterFl()
    {
        return filterFl;
    }

    public void setFilterFl(Boolean filterFl)
    {
        this.filterFl = filterFl;
    }

    public Boolean getAllow24HourRentalFl()
    {
        return allow24HourRentalFl;
    }

    public void setAllow24HourRentalFl(Boolean allow24HourRentalFl)
    {
        this.allow24HourRentalFl = allow24HourRentalFl;
    }

    public Boolean getAllow30DayRentalFl()
    {
        return allow30DayRentalFl;
    }

    public void setAllow30DayRentalFl(Boolean allow30DayRentalFl)
    {
        this.allow30DayRentalFl = allow30DayRentalFl;
    }

    public Date getParLastedUpdated()
    {
        return parLastedUpdated;
    }

    public void setParLastedUpdated(Date parLastedUpdated)
    {
        this.parLastedUpdated = parLastedUpdated;
    }

    public String getPublisherType()
    {
        return publisherType;
    }

    public void setPublisherType(String publisherType)
    {
        this.publisherType = publisherType;
    }

    public String getPublisherImprint()
    {
        return publisherImprint;
    }

    public void setPublisherImprint(String publisherImprint)
    {
        this.publisherImprint = publisherImprint;
    }

    public String getBrightcoveVideoId()
    {
        return brightcoveVideoId;
    }

    public void setBrightcoveVideoId(String brightcoveVideoId)
    {
        this.brightcoveVideoId = brightcoveVideoId;
    }

    public String getAgeGroup()
    {
        return ageGroup;
    }

    public void setAgeGroup(String ageGroup)
    {
        this.ageGroup = ageGroup;
    }

    public String getPrimarySetId()
    {
        return primarySetId;
    }

    public void setPrimarySetId(String primarySetId)
    {
        this.primarySetId = primarySetId;
    }

    public Boolean getJoinSetItemsFl()
    {
        return joinSetItemsFl;
    }

    public void setJoinSetItemsFl(Boolean joinSetItemsFl)
    {
        this.joinSetItemsFl = joinSetItemsFl;
    }

    public Boolean getPreReleaseFl()
    {
        return preReleaseFl;
    }

    public void setPreReleaseFl(Boolean preReleaseFl)
    {
        this.preReleaseFl = preReleaseFl;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public String getSeriesName()
    {
        return seriesName;
    }

    public void setSeriesName(String seriesName)
    {
        this.seriesName = seriesName;
    }

    public String getItemStatus()
    {
        return itemStatus;
    }

    public void setItemStatus(String itemStatus)
    {
        this.itemStatus = itemStatus;
    }

    @Override
    public int hashCode()
    {
        // With a LIN, the hash is the LIN's hash times 31, so equal LINs give equal hashes.
        // Without a LIN, the identity hash matches equals, which then accepts only the same
        // instance. Changing lin while the product sits in a HashSet leaves it in the wrong
        // bucket.
        return ((!Utils.isNullOrEmpty(lin)) ? lin.hashCode() * 31 : super.hashCode());
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        // getClass comparison means a subclass instance never equals a plain Product, even with
        // the same LIN.
        if (o == null || getClass() != o.getClass())
            return false;

        Product that = (Product) o;

        // A product without a LIN equals only itself, as its identity hash code has it
        if (Utils.isNullOrEmpty(lin) || Utils.isNullOrEmpty(that.getLin()))
            return false;

        // Two separate products are equal exactly when both have non-empty, identical LINs.
        return lin.equals(that.getLin());
    }

    public void setSubPackages(Set<Product> subPackages)
    {
        packages = subPackages;
    }

    public Set<Product> getSubPackages()
    {
        // When packages is null, a fresh empty set is returned and not stored, so adding to it
        // changes nothing on this product.
        if (packages == null)
        {
            return new HashSet<Product>();
        }
        return packages;
    }

    public int getSubPackageCount()
    {
        // No packages counts as 0, matching the empty set that getSubPackages returns.
        if (packages == null)
        {
            return 0;
        }

        return packages.size();
    }

    public Boolean getDoNotShowInLibrary()
    {
        // Defaults to false rather than null; only setDoNotShowInLibrary changes it.
        return doNotShowInLibrary;
    }

    public void setDoNotShowInLibrary(Boolean doNotShowInLibrary)
    {
        this.doNotShowInLibrary = doNotShowInLibrary;
    }
}
