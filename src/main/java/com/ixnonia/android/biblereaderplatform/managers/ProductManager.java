/*
 * Keeps the app-wide product state for the library: a set of owned products and lists of archived
 * and downloaded ones, filled from the product service and held for the life of the single lazily
 * created instance. fetchAllProducts takes the owned LINs from OwnershipManager, clears the owned
 * set and calls fetchProducts. fetchProducts sends one paged request per page and passes each page
 * back, with sub-packages appended, through a callback. For each page the wrapper callback sorts
 * products into the archive and download lists, hides archived products unless the library setting
 * shows them, and saves the owned snapshot offline. getBibleProducts builds readable Bible entries
 * from owned products plus unowned ones listed in build properties. The add and remove methods
 * keep CategoryManager's archived and downloaded categories in step with the two lists.
 */
package com.ixnonia.android.biblereaderplatform.managers;

import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnonia.android.biblereaderplatform.BibleReaderPlatformApplication;
import com.ixnonia.android.biblereaderplatform.Callback;
import com.ixnonia.android.biblereaderplatform.R;
import com.ixnonia.android.common.ArchiveManager;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.Utils;
import com.ixnonia.android.common.services.ServiceFactory;
import com.ixnonia.android.common.services.product.ProductService;
import com.ixnonia.android.common.services.product.ProductWrapper;
import com.ixnonia.android.common.services.product.model.Category;
import com.ixnonia.android.common.services.product.model.Product;
import com.ixnonia.android.epubviewer.parser.RemoteEPubParser;
import com.ixnonia.android.epubviewer.ui.EPubProduct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A singleton that provides information about Ixnonia products. Products are
 * fetched from the server, and holds intermediate state as long as the
 * singleton lives. The singleton is lazily initialized.
 */
public class ProductManager {
	private static final String TAG = ProductManager.class.getSimpleName();
    /**
     * A comma-separated list of content IDs. The constructor splits it into defaultBibles, and
     * getBibleProducts only turns owned products whose content ID appears here into Bible entries.
     */
    private static final String DEFAULT_BIBLES = "4D9342AC-CB3F-41F7-B8D0-40489156F653,F6FE31AA-CD99-46F1-A0F7-37F5593E439C,9AD5D815-2E7A-4FD1-A40F-8FAFB8EF7612,1E0F2668-E06C-4571-9234-1C2A01944922,8B264A83-ACC6-497F-9430-4B49514527FE,689CE81C-5C77-43DA-94D7-EF0CBB3E2D8A,874377BC-2B02-48A6-8F1C-A4FB50319CBB,4EC55017-D758-4BB9-B1D1-74A24D59C75B,711C1C91-EED6-4E6A-8923-91F91866B2A8,8B910AD3-7CD0-4DFF-933A-A5DAE174F7A1,7C1C3621-B947-4AEE-803F-7B6034272DE0,4DDA6876-D923-4256-AD13-308D43D3B9B5,6B9D9EF4-5ECA-4B20-9153-A03BF89038D2,11E89B11-816A-4049-895A-289056DAE436,F5139500-13D3-4918-9C37-695BA6D00477,351BAD9D-3CF1-466F-B91B-BD624CB2C3CF,C9668333-6ACE-4D2B-9ECD-C65BF313986E,0B21A2F9-F827-4E30-AB56-A0053D3D0F21,6C0263BB-C755-40CF-B93A-E932AC998D1D,D63A33B6-A180-4309-97FF-A3C21712168C,1653B77B-0359-4334-8E33-AE6DB617C828,FB0564F8-78A3-4B8A-9D25-9A391E8EB735,89F5DBFC-7037-4550-A72F-259D2C075B9E,8B636D87-C34D-4B2E-A713-899C79FF740F,4301446D-6D16-4D46-B35C-476646EB6B94,FB3B369F-2D83-4350-A20A-4C15D2287963,B1F47975-62D3-4A14-A718-2C0D66EFF6F5,05AD52B5-B404-431B-A9E5-E39D39617AFE,0449C4C4-EE83-4D9F-A4EF-C6B4F93E9F15,8570DA03-3F0C-4DC3-8B95-4542A4550E76,9B5A7D34-AFEC-4259-A0B2-A7784AB2EBCF,CE4CBFDA-C4F3-486A-9E77-E605205C815B,156CC02B-3D3E-4BD8-9B48-E7E0AE215BFB,1BDF1125-8C2D-4CEB-99C5-73EC88868287,8E767B8B-EB09-414F-9724-DC70587DFCBC,6417CFBF-E35D-41BB-8F14-DA313B24C833,C1D2EB22-315F-4DD5-A162-947B6572E18F,E83C573A-E213-456F-AED3-7A16E51E3646,160AEE92-B485-4822-B10B-87314C2EAF69,2C57CCA4-060D-4447-BC99-D4F1FC1C6CB8,5EE8F638-6C1C-4371-9DAA-6F137CBB45CD,1489680D-5D08-49DF-BF7F-50B05F89299D,F955ED66-8409-4836-9BBE-AF8F024863CD,C3A6554D-BA66-4B08-B345-DF1CB21127B7,C32210F9-AC92-4509-94F3-4954942DD3B2,0FB41822-9365-4996-BB97-826206732068,F0E227A7-3CE1-4481-86C6-E0FF42A2CB7F,F9E8562F-DBB3-463A-B644-279A01219F33,301CF476-6DF9-4533-A05A-4906AD127659,31542FAA-5061-4101-819B-963BF057E252,5EE83D34-4FB0-4F89-A180-6C26DA89ACA5,5D391CC8-0DE7-4BBC-B53D-C930662F0157,49666E98-C863-41AD-90F2-905D9F680C19,B8A13945-1AE4-4727-941D-083942022DFC,436C9250-4D4B-46D8-AB9F-D9D6A83765A2,E971A667-5FBA-45A1-94B7-0E206BB1ECEE,1BD5FD40-6797-4C88-861F-8A5720095B6D,1E96443C-149F-43FC-95B7-C055E1E0D4E8,85A2C1A7-D629-4187-8C14-C61280F1A051,8A162509-93C4-4D83-9242-8C21EEC4D491,FDEED6F9-02BA-4921-ADC2-507BC60A70B0,59CFB411-526D-4DB9-A3B7-7CC8D2CDF908,DB77D492-DD7D-4952-8F4B-C32E9CCD4269,AB8179B2-AD71-4065-92BC-C27D2BCC7B4A,A0DA15A2-3F95-4D05-8538-777616CD1DBD,E21C2D81-D18D-46A1-812E-05774B0594ED,AB9CA04B-84C0-45AF-A780-7DB1AB0559CC,E86BF1BB-58C9-4CC1-9D73-79AE0F08543F,A5B26A79-B8C2-438A-A18D-8A24E4068F87,17D261E9-9614-42AE-8071-AF48D96B8C54,93D36F96-4EF2-47FF-8A5C-5EA7256F2B53,CA03A07B-1E60-4715-8ABA-6A529265A88F,4CBF86B9-D967-476A-B385-B9CEA3FE5D04";
	/**
	 * Sent as the page size on every request, and also the divisor fetchProducts uses to work out
	 * how many pages to ask for.
	 */
	private static final int NUM_PRODUCTS_IN_PAGE = 500;
	/**
	 * Volatile so that a thread passing the unlocked null check in getInstance sees a fully built
	 * instance.
	 */
	private static volatile ProductManager sInstance;

	/**
	 * A set, so a product that fetchProducts and the fetchAllProducts wrapper both add is kept
	 * once, as far as Product's equality allows.
	 */
	private Set<Product> ownedProducts;
	/**
	 * These two lists are filled only by addToArchive and addToDownloadList and are not cleared by
	 * fetchAllProducts. They shrink only through the matching remove methods.
	 */
	private List<Product> archivedProducts;
	private List<Product> downloadedProducts;

    private List<String> defaultBibles;
	
	private ProductManager() {
		super();
        // The split is wrapped in an ArrayList so the list is mutable. contains on it is a linear
        // scan.
        defaultBibles = new ArrayList<String>(Arrays.asList(DEFAULT_BIBLES.split(",")));
		ownedProducts = new HashSet<Product>();
		archivedProducts = new ArrayList<Product>();
		downloadedProducts = new ArrayList<Product>();
	}
	
	public static ProductManager getInstance() {
		// Double-checked: the second null check inside the lock stops two threads that both passed
		// the first check from each creating an instance.
		if (sInstance == null) {
			synchronized (FeatureManager.class) {
				if (sInstance == null) {
					sInstance = new ProductManager();
				}
			}
		}
		return sInstance;
	}
	
	/**
	 * Uses the ownedProducts argument, which hides the field of the same name, not the manager's
	 * own set. Owned default Bibles come first in the result, followed by Bibles listed in build
	 * properties that the argument does not own.
	 */
	public List<EPubProduct> getBibleProducts(Set<Product> ownedProducts) {
		List<EPubProduct> result = new ArrayList<>();
		
		for (Product ownedProduct : ownedProducts) {

            if (defaultBibles.contains(ownedProduct.getContentId())) {
                EPubProduct ep = new EPubProduct(ownedProduct.getTitle(), ownedProduct.getShortName(),
                        new RemoteEPubParser(ownedProduct.getContentId()));
                result.add(ep);
            }
		}
		
		Properties properties = BuildManager.getInstance().getBuildProperties();

        Resources resources = BibleReaderPlatformApplication.getContext().getResources();

		// unauthorized_bible_products

        String bibles = properties.getProperty(resources.getString(R.string.unauthorized_bible_products));

		if (!Utils.isNullOrEmpty(bibles) && !"".equals(bibles)) {
			GsonBuilder builder = new GsonBuilder();
			Gson gson = builder.create();
			BibleProductModel bibleProductModel = gson.fromJson(bibles, BibleProductModel.class);
			if (!Utils.isNullOrEmpty(bibleProductModel)) {
				if (!Utils.isNullOrEmpty(bibleProductModel.getProducts())) {
					for (BibleProductModel.BibleProduct pubBibleProduct : bibleProductModel.getProducts()) {
						boolean isOwned = false;
						for (Product ownedProduct : ownedProducts) {
							// An owned product with a null content ID is skipped rather than
							// compared, so it never counts as owning a listed Bible.
							if (ownedProduct.getContentId() != null&&ownedProduct.getContentId().equals(pubBibleProduct.getContentId())) {
								isOwned = true;
								break;
							}
						}
						if (!isOwned) {
							EPubProduct ep = new EPubProduct(pubBibleProduct.getTitle(), pubBibleProduct.getShortName(), new RemoteEPubParser(pubBibleProduct.getContentId()));
							// Listed Bibles that are not owned are still returned, but with
							// continue-reading turned off.
							ep.setAllowContinueReadingIn(false);
							result.add(ep);
						}
					}
				}
			}
		}
		
		return result;
	}
	
	public Set<Product> getOwnedProducts() {
		return this.ownedProducts;
	}
	
	/**
	 * A copy, so callers and the offline save task do not share the live set. getOwnedProducts, by
	 * contrast, returns the field itself.
	 */
	public List<Product> getOwnedProductsList() {
		List<Product> result = new ArrayList<>();
		result.addAll(this.ownedProducts);
		return result;

	}
	
	public List<Product> getArchivedProducts() {
		return this.archivedProducts;
	}
	
	public List<Product> getDownloadedProducts() {
		return this.downloadedProducts;
	}
	
	/**
	 * The callback runs once per page. ownedProducts is emptied once before the fetch, and each run
	 * adds that page's products before archived ones are filtered. Filtering therefore changes only
	 * the list handed to the callback, and archived products stay owned and are saved offline.
	 */
	public void fetchAllProducts(final Callback<List<Product>> callback) {
		OwnershipManager oManager = OwnershipManager.getInstance();
		
		// Cleared once before any page arrives, so the set holds only products returned by this
		// fetch.
		ownedProducts.clear();
		fetchProducts(oManager.getAllOwnedLins(), OwnershipRecord.RECORD_TYPE.IXNONIA, false, new Callback<List<Product>>() {
			
			@Override
			public void success(List<Product> products) {
				ownedProducts.addAll(products);
				
				updateArchiveAndDownloadLists(products);
				
				if (!LibraryManager.getInstance().isShowArchivedProducts()) {
					// Mutates the page list that was already added to ownedProducts, so archived
					// products stay owned and only the callback's view loses them.
					// archivedProducts builds up across pages.
					products.removeAll(archivedProducts);
				}
				
				// Runs on every page, each time saving a snapshot of every product owned so far.
				// Later pages therefore save larger snapshots.
				new OfflineLibraryManager.SaveOfflineRecordsTask().execute(getOwnedProductsList());
				
				callback.success(products);
			}
			
			@Override
			public void failure(String error) {
				callback.failure(error);
			}
		});
	}

	/**
	 * Updates the cached list of archived and downloaded LINs.
	 * @param ownedProducts
	 */
	public void updateArchiveAndDownloadLists(List<Product> ownedProducts) {
		List<String> archivedRecords = ArchiveManager.getInstance().getRecords();
		for (Product product : ownedProducts) {
			// Archive records are matched by LIN, while download state is looked up by content ID.
			if (archivedRecords.contains(product.getLin())) {
				addToArchive(product);
			}
			
			LocalEPubRecord record = 
					LocalEPubManager.getInstance().getRecordForContentId(product.getContentId());
			LocalEPubRecord.DownloadState downloadState = record.getDownloadState();
			// Only a COMPLETED download state puts the product on the download list. Other states
			// leave the list as it is.
			if (downloadState.equals(LocalEPubRecord.DownloadState.COMPLETED)) {
				addToDownloadList(product);
			}
		}
	}
	
	public boolean addToArchive(Product product) {
		CategoryManager.getInstance().addProductToArchivedCategory(product);
		// The category is updated before the contains check, so it is called even for a product
		// already in the list. The method returns true only when the product is newly added.
		if (!archivedProducts.contains(product)) {
			return archivedProducts.add(product);
		}
		return false;
	}
	
	public boolean removeFromArchive(Product product) {
		// As in addToArchive, the category call always runs. The method returns false when the
		// product was not in the list.
		CategoryManager.getInstance().removeProductFromArchivedCategory(product);
		if (archivedProducts.contains(product)) {
			return archivedProducts.remove(product);
		}
		return false;
	}
	
	public boolean addToDownloadList(Product product) {
		CategoryManager.getInstance().addProductToDownloadedCategory(product);
		if (!downloadedProducts.contains(product)) {
			return downloadedProducts.add(product);
		}
		return false;
	}
	
	public boolean removeFromDownloadList(Product product) {
		CategoryManager.getInstance().removeProductFromDownloadedCategory(product);
		if (downloadedProducts.contains(product)) {
			return downloadedProducts.remove(product);
		}
		return false;
	}

	/**
	 * Fetches all products with the specified LINs or cross IDs. Note that this function makes async
	 * calls, and will return to the callback once per received page. Service call details
	 * such as the size of number of requests are abstracted.
	 *
     * @param ids A list of product IDs to download product info for.
	 * @param type Whether the IDs are LINs or cross IDs.
	 * @param isStoreInventoryRequest Whether this request is for store inventory.
	 * @param callback Callback to call with product/error.
     */
	public void fetchProducts(final List<String> ids, OwnershipRecord.RECORD_TYPE type,
                              final boolean isStoreInventoryRequest, final Callback<List<Product>> callback) {
		ProductService productService = ServiceFactory.createProductService();

		// With 1,200 IDs, 1200 / 500 = 2, plus 1 gives 3 pages. With no IDs, 0 + 1 still sends one
		// request.
		int numPages = (ids.size() / NUM_PRODUCTS_IN_PAGE) + 1;

		for (int i = 1; i <= numPages; i++) {
			ProductService.ProductServiceRequestBody body = new ProductService.ProductServiceRequestBody();
			body.setPageSize(NUM_PRODUCTS_IN_PAGE);
			body.setPageNum(i);

            switch (type) {
                case IXNONIA:
                    // The full ID list goes into every page's body; only the page number differs
                    // between requests.
                    body.setLinFilter(ids);
                    break;
                case WORDSEARCH:
                    body.setCrossIdFilter(ids);
                    break;
            }

			// Each page's request is asynchronous with its own callback, so success or failure is
			// reported per page, and one page failing does not stop the others.
			productService.findProducts(body, new retrofit.Callback<ProductWrapper>() {

				@Override
				public void success(ProductWrapper wrapper, Response arg1) {
					List<Product> products = wrapper.getProducts();
					List<Product> subPackages = new ArrayList<>();
					
					// Sub-packages are collected in a separate list and appended after the loop,
					// because adding to products while iterating over it would throw
					// ConcurrentModificationException. Their parent stays in the list, flagged as
					// not shown in the library.
					for (Product product : products) {
						int subPackageCount = product.getSubPackageCount();
						if (subPackageCount != 0) {
							subPackages.addAll(product.getSubPackages());
							product.setDoNotShowInLibrary(true);
						}
					}
					products.addAll(subPackages);
					
					Log.d(TAG, "Product API returned page " + wrapper.getPaging().getPage() + " with " + products.size() + " products");
					
					// Store inventory pages are passed back without being recorded as owned.
					if (!isStoreInventoryRequest) { 
						ownedProducts.addAll(products);
					}
					callback.success(products);
				}

				@Override
				public void failure(RetrofitError e) {
					callback.failure(e.toString());
				}
			});
		}
	}
	@SuppressWarnings("unused")
	public List<Category> fetchAllCategories() {
		return new ArrayList<Category>();
	}
	
	public static String getCoverImageUrl(Product product) {
		String url = "http://s7d9.scene7.com/is/image/IxnoNiaChristianResources/"; 
		// A null or empty eISBN falls back to the LIN as the image name.
		url += (Utils.isNullOrEmpty(product.geteIsbn())) ? product.getLin() : product.geteIsbn();
		// A nonexistent default image makes the request fail when no cover exists
		url += "?defaultImage=bogus";
		return url;
	}
}
