/*
 * Implements CatalogDao over a RoomDatabase for the local catalogue: categories, services,
 * providers, organizations, branches, their service links, favourites and sync key/value metadata.
 * Writes go through one insert adapter per table or through plain DELETE statements, and each runs
 * inside a write transaction opened by performSuspending. One-shot reads run read-only without a
 * transaction. The observe methods wrap a query in createFlow, which re-runs it and emits a fresh
 * list whenever a named table changes through this database. deleteOrphanFavorites depends on
 * services already being present: run between clearServices and insertServices, it removes every
 * favourite.
 */
package tech.callania.astrasuwayda.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * All queries share __db. The adapters below hold only SQL text and binding logic, so one instance
 * per table is built with the DAO and reused for every call.
 */
@Suppress("UNCHECKED_CAST")
public class CatalogDao_Impl(
  private val __db: RoomDatabase,
) : CatalogDao {
  private val __favoriteServiceEntityAdapter: EntityInsertAdapter<FavoriteServiceEntity> = FavoriteServiceInsertAdapter()

  private val __categoryEntityAdapter: EntityInsertAdapter<CategoryEntity> = CategoryInsertAdapter()

  private val __serviceEntityAdapter: EntityInsertAdapter<ServiceEntity> = ServiceInsertAdapter()

  private val __providerEntityAdapter: EntityInsertAdapter<ProviderEntity> = ProviderInsertAdapter()

  private val __organizationEntityAdapter: EntityInsertAdapter<OrganizationEntity> =
      OrganizationInsertAdapter()

  private val __branchEntityAdapter: EntityInsertAdapter<BranchEntity> = BranchInsertAdapter()

  private val __providerServiceEntityAdapter: EntityInsertAdapter<ProviderServiceEntity> =
      ProviderServiceInsertAdapter()

  private val __branchServiceEntityAdapter: EntityInsertAdapter<BranchServiceEntity> =
      BranchServiceInsertAdapter()

  private val __syncMetaEntityAdapter: EntityInsertAdapter<SyncMetaEntity> = SyncMetaInsertAdapter()

  /**
   * Runs as a write (isReadOnly false) in its own transaction. Because the adapter uses INSERT OR
   * REPLACE, a favourite that conflicts with an existing row's key overwrites that row instead of
   * throwing.
   */
  public override suspend fun insertFavoriteService(item: FavoriteServiceEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __favoriteServiceEntityAdapter.insert(_connection, item)
  }

  /**
   * Passes the whole list to the adapter, which binds and steps each element in turn inside this
   * one transaction. A failure part-way rolls back the whole batch, and an empty list writes
   * nothing.
   */
  public override suspend fun insertCategories(items: List<CategoryEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __categoryEntityAdapter.insert(_connection, items)
  }

  /**
   * deleteOrphanFavorites checks favourites against these services rows, so insert them before
   * calling that cleanup.
   */
  public override suspend fun insertServices(items: List<ServiceEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __serviceEntityAdapter.insert(_connection, items)
  }

  public override suspend fun insertProviders(items: List<ProviderEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __providerEntityAdapter.insert(_connection, items)
  }

  public override suspend fun insertOrganizations(items: List<OrganizationEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __organizationEntityAdapter.insert(_connection, items)
  }

  public override suspend fun insertBranches(items: List<BranchEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __branchEntityAdapter.insert(_connection, items)
  }

  public override suspend fun insertProviderServices(items: List<ProviderServiceEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __providerServiceEntityAdapter.insert(_connection, items)
  }

  public override suspend fun insertBranchServices(items: List<BranchServiceEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __branchServiceEntityAdapter.insert(_connection, items)
  }

  /**
   * Upserts one key/value pair. After the commit, every observer of sync_metadata re-runs,
   * whichever key it watches.
   */
  public override suspend fun putMeta(item: SyncMetaEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __syncMetaEntityAdapter.insert(_connection, item)
  }

  /**
   * Read-only and outside a transaction. COUNT(*) produces one row, so the 0 branch only guards a
   * result with no row. The Long count is narrowed with toInt, so a value above Int.MAX_VALUE
   * would wrap.
   */
  public override suspend fun activeCategoryCount(): Int = performSuspending(__db, true, false) {
      _connection ->
    val _sql: String = "SELECT COUNT(*) FROM service_categories WHERE active = 1"
    _connection.prepare(_sql).use { _stmt ->
      if (_stmt.step()) {
        val _result: Int
        _result = _stmt.getLong(0).toInt()
        _result
      } else  {
        0
      }
    }
  }

  /**
   * Counts rows that are both active and roots. With rows (active 1, isRoot 1), (1, 0) and (0, 1),
   * the result is 1, where activeCategoryCount would give 2.
   */
  public override suspend fun activeRootCategoryCount(): Int = performSuspending(__db, true, false) {
      _connection ->
    val _sql: String = "SELECT COUNT(*) FROM service_categories WHERE active = 1 AND isRoot = 1"
    _connection.prepare(_sql).use { _stmt ->
      if (_stmt.step()) {
        val _result: Int
        _result = _stmt.getLong(0).toInt()
        _result
      } else  {
        0
      }
    }
  }

  /**
   * Each collector runs the query, then runs it again whenever service_categories is invalidated,
   * for example by insertCategories or clearCategories, and emits the whole list each time.
   */
  public override fun observeCategories(): Flow<List<CategoryEntity>> = createFlow(__db, false,
      arrayOf("service_categories")) { _connection ->
    val _sql: String = "SELECT * FROM service_categories WHERE active = 1 ORDER BY sortOrder ASC, nameAr ASC"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
      val _columnIndexOfRootId: Int = getColumnIndexOrThrow(_stmt, "rootId")
      val _columnIndexOfDepth: Int = getColumnIndexOrThrow(_stmt, "depth")
      val _columnIndexOfIsRoot: Int = getColumnIndexOrThrow(_stmt, "isRoot")
      val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
      val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
      val _columnIndexOfIconKey: Int = getColumnIndexOrThrow(_stmt, "iconKey")
      val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
      val _columnIndexOfChildCount: Int = getColumnIndexOrThrow(_stmt, "childCount")
      val _columnIndexOfServiceCount: Int = getColumnIndexOrThrow(_stmt, "serviceCount")
      val _columnIndexOfBreadcrumbAr: Int = getColumnIndexOrThrow(_stmt, "breadcrumbAr")
      val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: MutableList<CategoryEntity> = mutableListOf()
      // step() advances one row per loop and returns false after the last row, so an empty table
      // yields an empty list rather than null.
      while (_stmt.step()) {
        val _item: CategoryEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpParentId: String?
        if (_stmt.isNull(_columnIndexOfParentId)) {
          _tmpParentId = null
        } else {
          _tmpParentId = _stmt.getText(_columnIndexOfParentId)
        }
        val _tmpRootId: String?
        if (_stmt.isNull(_columnIndexOfRootId)) {
          _tmpRootId = null
        } else {
          _tmpRootId = _stmt.getText(_columnIndexOfRootId)
        }
        val _tmpDepth: Int
        // Integer columns come back as Long and are narrowed with toInt, which keeps only the low
        // 32 bits of an out-of-range value.
        _tmpDepth = _stmt.getLong(_columnIndexOfDepth).toInt()
        val _tmpIsRoot: Boolean
        val _tmp: Int
        // Booleans are stored as integers, and any nonzero value reads as true, so both 1 and 2
        // give isRoot = true.
        _tmp = _stmt.getLong(_columnIndexOfIsRoot).toInt()
        _tmpIsRoot = _tmp != 0
        val _tmpSlug: String
        _tmpSlug = _stmt.getText(_columnIndexOfSlug)
        val _tmpNameAr: String
        _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
        val _tmpIconKey: String?
        if (_stmt.isNull(_columnIndexOfIconKey)) {
          _tmpIconKey = null
        } else {
          _tmpIconKey = _stmt.getText(_columnIndexOfIconKey)
        }
        val _tmpSortOrder: Int
        _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
        val _tmpChildCount: Int
        _tmpChildCount = _stmt.getLong(_columnIndexOfChildCount).toInt()
        val _tmpServiceCount: Int
        _tmpServiceCount = _stmt.getLong(_columnIndexOfServiceCount).toInt()
        val _tmpBreadcrumbAr: String
        _tmpBreadcrumbAr = _stmt.getText(_columnIndexOfBreadcrumbAr)
        val _tmpActive: Boolean
        // The WHERE clause admits only active = 1, so every emitted category has active set to
        // true.
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfActive).toInt()
        _tmpActive = _tmp_1 != 0
        val _tmpUpdatedAt: String?
        if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null
        } else {
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
        }
        // Arguments are positional and must follow CategoryEntity's constructor order. Several are
        // String or Int, so swapping two of them would still compile and silently mix up fields.
        _item =
            CategoryEntity(_tmpId,_tmpParentId,_tmpRootId,_tmpDepth,_tmpIsRoot,_tmpSlug,_tmpNameAr,_tmpIconKey,_tmpSortOrder,_tmpChildCount,_tmpServiceCount,_tmpBreadcrumbAr,_tmpActive,_tmpUpdatedAt)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Follows the same pattern as observeCategories. It watches the services table and lists active
   * services by nameAr.
   */
  public override fun observeServices(): Flow<List<ServiceEntity>> = createFlow(__db, false,
      arrayOf("services")) { _connection ->
    val _sql: String = "SELECT * FROM services WHERE active = 1 ORDER BY nameAr ASC"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
      val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
      val _columnIndexOfDescriptionAr: Int = getColumnIndexOrThrow(_stmt, "descriptionAr")
      val _columnIndexOfPriceMin: Int = getColumnIndexOrThrow(_stmt, "priceMin")
      val _columnIndexOfPriceMax: Int = getColumnIndexOrThrow(_stmt, "priceMax")
      val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
      val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: MutableList<ServiceEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ServiceEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpCategoryId: String
        _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
        val _tmpNameAr: String
        _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
        val _tmpDescriptionAr: String?
        if (_stmt.isNull(_columnIndexOfDescriptionAr)) {
          _tmpDescriptionAr = null
        } else {
          _tmpDescriptionAr = _stmt.getText(_columnIndexOfDescriptionAr)
        }
        // Missing prices stay null rather than becoming 0.0, so an absent bound can be told apart
        // from a zero one.
        val _tmpPriceMin: Double?
        if (_stmt.isNull(_columnIndexOfPriceMin)) {
          _tmpPriceMin = null
        } else {
          _tmpPriceMin = _stmt.getDouble(_columnIndexOfPriceMin)
        }
        val _tmpPriceMax: Double?
        if (_stmt.isNull(_columnIndexOfPriceMax)) {
          _tmpPriceMax = null
        } else {
          _tmpPriceMax = _stmt.getDouble(_columnIndexOfPriceMax)
        }
        val _tmpCurrency: String?
        if (_stmt.isNull(_columnIndexOfCurrency)) {
          _tmpCurrency = null
        } else {
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
        }
        val _tmpActive: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
        _tmpActive = _tmp != 0
        val _tmpUpdatedAt: String?
        if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null
        } else {
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
        }
        _item =
            ServiceEntity(_tmpId,_tmpCategoryId,_tmpNameAr,_tmpDescriptionAr,_tmpPriceMin,_tmpPriceMax,_tmpCurrency,_tmpActive,_tmpUpdatedAt)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Watches providers and emits only the active ones, ranked by the ORDER BY below.
   */
  public override fun observeProviders(): Flow<List<ProviderEntity>> = createFlow(__db, false,
      arrayOf("providers")) { _connection ->
    val _sql: String = "SELECT * FROM providers WHERE active = 1 ORDER BY verified DESC, rating DESC, displayNameAr ASC"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfDisplayNameAr: Int = getColumnIndexOrThrow(_stmt, "displayNameAr")
      val _columnIndexOfHeadlineAr: Int = getColumnIndexOrThrow(_stmt, "headlineAr")
      val _columnIndexOfPhonePublic: Int = getColumnIndexOrThrow(_stmt, "phonePublic")
      val _columnIndexOfLocalityAr: Int = getColumnIndexOrThrow(_stmt, "localityAr")
      val _columnIndexOfAddressAr: Int = getColumnIndexOrThrow(_stmt, "addressAr")
      val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
      val _columnIndexOfReviewCount: Int = getColumnIndexOrThrow(_stmt, "reviewCount")
      val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
      val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
      val _columnIndexOfWhatsapp: Int = getColumnIndexOrThrow(_stmt, "whatsapp")
      val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
      val _columnIndexOfWebsiteUrl: Int = getColumnIndexOrThrow(_stmt, "websiteUrl")
      val _columnIndexOfFacebookUrl: Int = getColumnIndexOrThrow(_stmt, "facebookUrl")
      val _columnIndexOfInstagramUrl: Int = getColumnIndexOrThrow(_stmt, "instagramUrl")
      val _columnIndexOfLinkedinUrl: Int = getColumnIndexOrThrow(_stmt, "linkedinUrl")
      val _columnIndexOfTiktokUrl: Int = getColumnIndexOrThrow(_stmt, "tiktokUrl")
      val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: MutableList<ProviderEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ProviderEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpDisplayNameAr: String
        _tmpDisplayNameAr = _stmt.getText(_columnIndexOfDisplayNameAr)
        val _tmpHeadlineAr: String?
        if (_stmt.isNull(_columnIndexOfHeadlineAr)) {
          _tmpHeadlineAr = null
        } else {
          _tmpHeadlineAr = _stmt.getText(_columnIndexOfHeadlineAr)
        }
        val _tmpPhonePublic: String?
        if (_stmt.isNull(_columnIndexOfPhonePublic)) {
          _tmpPhonePublic = null
        } else {
          _tmpPhonePublic = _stmt.getText(_columnIndexOfPhonePublic)
        }
        val _tmpLocalityAr: String?
        if (_stmt.isNull(_columnIndexOfLocalityAr)) {
          _tmpLocalityAr = null
        } else {
          _tmpLocalityAr = _stmt.getText(_columnIndexOfLocalityAr)
        }
        val _tmpAddressAr: String?
        if (_stmt.isNull(_columnIndexOfAddressAr)) {
          _tmpAddressAr = null
        } else {
          _tmpAddressAr = _stmt.getText(_columnIndexOfAddressAr)
        }
        val _tmpLatitude: Double?
        if (_stmt.isNull(_columnIndexOfLatitude)) {
          _tmpLatitude = null
        } else {
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
        }
        val _tmpLongitude: Double?
        if (_stmt.isNull(_columnIndexOfLongitude)) {
          _tmpLongitude = null
        } else {
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
        }
        // A rating left null stays null, which is what places unrated providers last in the
        // ordering above.
        val _tmpRating: Double?
        if (_stmt.isNull(_columnIndexOfRating)) {
          _tmpRating = null
        } else {
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
        }
        val _tmpReviewCount: Int
        _tmpReviewCount = _stmt.getLong(_columnIndexOfReviewCount).toInt()
        val _tmpVerified: Boolean
        // verified, like active below, follows the same nonzero-is-true rule as the category
        // flags.
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
        _tmpVerified = _tmp != 0
        val _tmpImageUrl: String?
        if (_stmt.isNull(_columnIndexOfImageUrl)) {
          _tmpImageUrl = null
        } else {
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
        }
        val _tmpWhatsapp: String?
        if (_stmt.isNull(_columnIndexOfWhatsapp)) {
          _tmpWhatsapp = null
        } else {
          _tmpWhatsapp = _stmt.getText(_columnIndexOfWhatsapp)
        }
        val _tmpEmail: String?
        if (_stmt.isNull(_columnIndexOfEmail)) {
          _tmpEmail = null
        } else {
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
        }
        val _tmpWebsiteUrl: String?
        if (_stmt.isNull(_columnIndexOfWebsiteUrl)) {
          _tmpWebsiteUrl = null
        } else {
          _tmpWebsiteUrl = _stmt.getText(_columnIndexOfWebsiteUrl)
        }
        val _tmpFacebookUrl: String?
        if (_stmt.isNull(_columnIndexOfFacebookUrl)) {
          _tmpFacebookUrl = null
        } else {
          _tmpFacebookUrl = _stmt.getText(_columnIndexOfFacebookUrl)
        }
        val _tmpInstagramUrl: String?
        if (_stmt.isNull(_columnIndexOfInstagramUrl)) {
          _tmpInstagramUrl = null
        } else {
          _tmpInstagramUrl = _stmt.getText(_columnIndexOfInstagramUrl)
        }
        val _tmpLinkedinUrl: String?
        if (_stmt.isNull(_columnIndexOfLinkedinUrl)) {
          _tmpLinkedinUrl = null
        } else {
          _tmpLinkedinUrl = _stmt.getText(_columnIndexOfLinkedinUrl)
        }
        val _tmpTiktokUrl: String?
        if (_stmt.isNull(_columnIndexOfTiktokUrl)) {
          _tmpTiktokUrl = null
        } else {
          _tmpTiktokUrl = _stmt.getText(_columnIndexOfTiktokUrl)
        }
        val _tmpActive: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfActive).toInt()
        _tmpActive = _tmp_1 != 0
        val _tmpUpdatedAt: String?
        if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null
        } else {
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
        }
        // Takes twenty-one positional arguments in ProviderEntity order. With this many String?
        // fields, a misordering is easy to miss.
        _item =
            ProviderEntity(_tmpId,_tmpDisplayNameAr,_tmpHeadlineAr,_tmpPhonePublic,_tmpLocalityAr,_tmpAddressAr,_tmpLatitude,_tmpLongitude,_tmpRating,_tmpReviewCount,_tmpVerified,_tmpImageUrl,_tmpWhatsapp,_tmpEmail,_tmpWebsiteUrl,_tmpFacebookUrl,_tmpInstagramUrl,_tmpLinkedinUrl,_tmpTiktokUrl,_tmpActive,_tmpUpdatedAt)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Watches organizations and emits the active ones sorted by nameAr. Its ten nullable text
   * columns follow the same isNull pattern.
   */
  public override fun observeOrganizations(): Flow<List<OrganizationEntity>> = createFlow(__db, false,
      arrayOf("organizations")) { _connection ->
    val _sql: String = "SELECT * FROM organizations WHERE active = 1 ORDER BY nameAr ASC"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
      val _columnIndexOfDescriptionAr: Int = getColumnIndexOrThrow(_stmt, "descriptionAr")
      val _columnIndexOfPhonePublic: Int = getColumnIndexOrThrow(_stmt, "phonePublic")
      val _columnIndexOfWhatsapp: Int = getColumnIndexOrThrow(_stmt, "whatsapp")
      val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
      val _columnIndexOfWebsiteUrl: Int = getColumnIndexOrThrow(_stmt, "websiteUrl")
      val _columnIndexOfFacebookUrl: Int = getColumnIndexOrThrow(_stmt, "facebookUrl")
      val _columnIndexOfInstagramUrl: Int = getColumnIndexOrThrow(_stmt, "instagramUrl")
      val _columnIndexOfLinkedinUrl: Int = getColumnIndexOrThrow(_stmt, "linkedinUrl")
      val _columnIndexOfTiktokUrl: Int = getColumnIndexOrThrow(_stmt, "tiktokUrl")
      val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: MutableList<OrganizationEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: OrganizationEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpNameAr: String
        _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
        val _tmpDescriptionAr: String?
        if (_stmt.isNull(_columnIndexOfDescriptionAr)) {
          _tmpDescriptionAr = null
        } else {
          _tmpDescriptionAr = _stmt.getText(_columnIndexOfDescriptionAr)
        }
        val _tmpPhonePublic: String?
        if (_stmt.isNull(_columnIndexOfPhonePublic)) {
          _tmpPhonePublic = null
        } else {
          _tmpPhonePublic = _stmt.getText(_columnIndexOfPhonePublic)
        }
        val _tmpWhatsapp: String?
        if (_stmt.isNull(_columnIndexOfWhatsapp)) {
          _tmpWhatsapp = null
        } else {
          _tmpWhatsapp = _stmt.getText(_columnIndexOfWhatsapp)
        }
        val _tmpEmail: String?
        if (_stmt.isNull(_columnIndexOfEmail)) {
          _tmpEmail = null
        } else {
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
        }
        val _tmpWebsiteUrl: String?
        if (_stmt.isNull(_columnIndexOfWebsiteUrl)) {
          _tmpWebsiteUrl = null
        } else {
          _tmpWebsiteUrl = _stmt.getText(_columnIndexOfWebsiteUrl)
        }
        val _tmpFacebookUrl: String?
        if (_stmt.isNull(_columnIndexOfFacebookUrl)) {
          _tmpFacebookUrl = null
        } else {
          _tmpFacebookUrl = _stmt.getText(_columnIndexOfFacebookUrl)
        }
        val _tmpInstagramUrl: String?
        if (_stmt.isNull(_columnIndexOfInstagramUrl)) {
          _tmpInstagramUrl = null
        } else {
          _tmpInstagramUrl = _stmt.getText(_columnIndexOfInstagramUrl)
        }
        val _tmpLinkedinUrl: String?
        if (_stmt.isNull(_columnIndexOfLinkedinUrl)) {
          _tmpLinkedinUrl = null
        } else {
          _tmpLinkedinUrl = _stmt.getText(_columnIndexOfLinkedinUrl)
        }
        val _tmpTiktokUrl: String?
        if (_stmt.isNull(_columnIndexOfTiktokUrl)) {
          _tmpTiktokUrl = null
        } else {
          _tmpTiktokUrl = _stmt.getText(_columnIndexOfTiktokUrl)
        }
        val _tmpActive: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
        _tmpActive = _tmp != 0
        val _tmpUpdatedAt: String?
        if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null
        } else {
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
        }
        _item =
            OrganizationEntity(_tmpId,_tmpNameAr,_tmpDescriptionAr,_tmpPhonePublic,_tmpWhatsapp,_tmpEmail,_tmpWebsiteUrl,_tmpFacebookUrl,_tmpInstagramUrl,_tmpLinkedinUrl,_tmpTiktokUrl,_tmpActive,_tmpUpdatedAt)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Filters only on the branch's own active flag. The query does not join organizations, so a
   * branch of an inactive or absent organization is still emitted.
   */
  public override fun observeBranches(): Flow<List<BranchEntity>> = createFlow(__db, false,
      arrayOf("organization_branches")) { _connection ->
    val _sql: String = "SELECT * FROM organization_branches WHERE active = 1 ORDER BY nameAr ASC"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfOrganizationId: Int = getColumnIndexOrThrow(_stmt, "organizationId")
      val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
      val _columnIndexOfLocalityAr: Int = getColumnIndexOrThrow(_stmt, "localityAr")
      val _columnIndexOfAddressAr: Int = getColumnIndexOrThrow(_stmt, "addressAr")
      val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _columnIndexOfPhonePublic: Int = getColumnIndexOrThrow(_stmt, "phonePublic")
      val _columnIndexOfWhatsapp: Int = getColumnIndexOrThrow(_stmt, "whatsapp")
      val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
      val _columnIndexOfWebsiteUrl: Int = getColumnIndexOrThrow(_stmt, "websiteUrl")
      val _columnIndexOfFacebookUrl: Int = getColumnIndexOrThrow(_stmt, "facebookUrl")
      val _columnIndexOfInstagramUrl: Int = getColumnIndexOrThrow(_stmt, "instagramUrl")
      val _columnIndexOfLinkedinUrl: Int = getColumnIndexOrThrow(_stmt, "linkedinUrl")
      val _columnIndexOfTiktokUrl: Int = getColumnIndexOrThrow(_stmt, "tiktokUrl")
      val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: MutableList<BranchEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: BranchEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpOrganizationId: String
        _tmpOrganizationId = _stmt.getText(_columnIndexOfOrganizationId)
        val _tmpNameAr: String
        _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
        val _tmpLocalityAr: String?
        if (_stmt.isNull(_columnIndexOfLocalityAr)) {
          _tmpLocalityAr = null
        } else {
          _tmpLocalityAr = _stmt.getText(_columnIndexOfLocalityAr)
        }
        val _tmpAddressAr: String?
        if (_stmt.isNull(_columnIndexOfAddressAr)) {
          _tmpAddressAr = null
        } else {
          _tmpAddressAr = _stmt.getText(_columnIndexOfAddressAr)
        }
        val _tmpLatitude: Double?
        if (_stmt.isNull(_columnIndexOfLatitude)) {
          _tmpLatitude = null
        } else {
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
        }
        val _tmpLongitude: Double?
        if (_stmt.isNull(_columnIndexOfLongitude)) {
          _tmpLongitude = null
        } else {
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
        }
        val _tmpPhonePublic: String?
        if (_stmt.isNull(_columnIndexOfPhonePublic)) {
          _tmpPhonePublic = null
        } else {
          _tmpPhonePublic = _stmt.getText(_columnIndexOfPhonePublic)
        }
        val _tmpWhatsapp: String?
        if (_stmt.isNull(_columnIndexOfWhatsapp)) {
          _tmpWhatsapp = null
        } else {
          _tmpWhatsapp = _stmt.getText(_columnIndexOfWhatsapp)
        }
        val _tmpEmail: String?
        if (_stmt.isNull(_columnIndexOfEmail)) {
          _tmpEmail = null
        } else {
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
        }
        val _tmpWebsiteUrl: String?
        if (_stmt.isNull(_columnIndexOfWebsiteUrl)) {
          _tmpWebsiteUrl = null
        } else {
          _tmpWebsiteUrl = _stmt.getText(_columnIndexOfWebsiteUrl)
        }
        val _tmpFacebookUrl: String?
        if (_stmt.isNull(_columnIndexOfFacebookUrl)) {
          _tmpFacebookUrl = null
        } else {
          _tmpFacebookUrl = _stmt.getText(_columnIndexOfFacebookUrl)
        }
        val _tmpInstagramUrl: String?
        if (_stmt.isNull(_columnIndexOfInstagramUrl)) {
          _tmpInstagramUrl = null
        } else {
          _tmpInstagramUrl = _stmt.getText(_columnIndexOfInstagramUrl)
        }
        val _tmpLinkedinUrl: String?
        if (_stmt.isNull(_columnIndexOfLinkedinUrl)) {
          _tmpLinkedinUrl = null
        } else {
          _tmpLinkedinUrl = _stmt.getText(_columnIndexOfLinkedinUrl)
        }
        val _tmpTiktokUrl: String?
        if (_stmt.isNull(_columnIndexOfTiktokUrl)) {
          _tmpTiktokUrl = null
        } else {
          _tmpTiktokUrl = _stmt.getText(_columnIndexOfTiktokUrl)
        }
        val _tmpActive: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
        _tmpActive = _tmp != 0
        val _tmpUpdatedAt: String?
        if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null
        } else {
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
        }
        _item =
            BranchEntity(_tmpId,_tmpOrganizationId,_tmpNameAr,_tmpLocalityAr,_tmpAddressAr,_tmpLatitude,_tmpLongitude,_tmpPhonePublic,_tmpWhatsapp,_tmpEmail,_tmpWebsiteUrl,_tmpFacebookUrl,_tmpInstagramUrl,_tmpLinkedinUrl,_tmpTiktokUrl,_tmpActive,_tmpUpdatedAt)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Watches provider_services and emits the active provider-service links. There is no ORDER BY,
   * so the list order is whatever SQLite returns and can differ between emissions; sort in the
   * caller if order matters.
   */
  public override fun observeProviderServices(): Flow<List<ProviderServiceEntity>> = createFlow(__db,
      false, arrayOf("provider_services")) { _connection ->
    val _sql: String = "SELECT * FROM provider_services WHERE active = 1"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfProviderId: Int = getColumnIndexOrThrow(_stmt, "providerId")
      val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
      val _columnIndexOfPriceTextAr: Int = getColumnIndexOrThrow(_stmt, "priceTextAr")
      val _columnIndexOfAvailabilityTextAr: Int = getColumnIndexOrThrow(_stmt, "availabilityTextAr")
      val _columnIndexOfDescriptionAr: Int = getColumnIndexOrThrow(_stmt, "descriptionAr")
      val _columnIndexOfDescriptionEn: Int = getColumnIndexOrThrow(_stmt, "descriptionEn")
      val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
      val _result: MutableList<ProviderServiceEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ProviderServiceEntity
        val _tmpProviderId: String
        _tmpProviderId = _stmt.getText(_columnIndexOfProviderId)
        val _tmpServiceId: String
        _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
        val _tmpPriceTextAr: String?
        if (_stmt.isNull(_columnIndexOfPriceTextAr)) {
          _tmpPriceTextAr = null
        } else {
          _tmpPriceTextAr = _stmt.getText(_columnIndexOfPriceTextAr)
        }
        val _tmpAvailabilityTextAr: String?
        if (_stmt.isNull(_columnIndexOfAvailabilityTextAr)) {
          _tmpAvailabilityTextAr = null
        } else {
          _tmpAvailabilityTextAr = _stmt.getText(_columnIndexOfAvailabilityTextAr)
        }
        val _tmpDescriptionAr: String?
        if (_stmt.isNull(_columnIndexOfDescriptionAr)) {
          _tmpDescriptionAr = null
        } else {
          _tmpDescriptionAr = _stmt.getText(_columnIndexOfDescriptionAr)
        }
        val _tmpDescriptionEn: String?
        if (_stmt.isNull(_columnIndexOfDescriptionEn)) {
          _tmpDescriptionEn = null
        } else {
          _tmpDescriptionEn = _stmt.getText(_columnIndexOfDescriptionEn)
        }
        val _tmpActive: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
        _tmpActive = _tmp != 0
        _item =
            ProviderServiceEntity(_tmpProviderId,_tmpServiceId,_tmpPriceTextAr,_tmpAvailabilityTextAr,_tmpDescriptionAr,_tmpDescriptionEn,_tmpActive)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Does the same as observeProviderServices for branch_services, and is also unordered. Only
   * changes to branch_services re-run it; changes to branches or services alone do not.
   */
  public override fun observeBranchServices(): Flow<List<BranchServiceEntity>> = createFlow(__db,
      false, arrayOf("branch_services")) { _connection ->
    val _sql: String = "SELECT * FROM branch_services WHERE active = 1"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfBranchId: Int = getColumnIndexOrThrow(_stmt, "branchId")
      val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "serviceId")
      val _columnIndexOfPriceTextAr: Int = getColumnIndexOrThrow(_stmt, "priceTextAr")
      val _columnIndexOfDescriptionAr: Int = getColumnIndexOrThrow(_stmt, "descriptionAr")
      val _columnIndexOfDescriptionEn: Int = getColumnIndexOrThrow(_stmt, "descriptionEn")
      val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
      val _result: MutableList<BranchServiceEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: BranchServiceEntity
        val _tmpBranchId: String
        _tmpBranchId = _stmt.getText(_columnIndexOfBranchId)
        val _tmpServiceId: String
        _tmpServiceId = _stmt.getText(_columnIndexOfServiceId)
        val _tmpPriceTextAr: String?
        if (_stmt.isNull(_columnIndexOfPriceTextAr)) {
          _tmpPriceTextAr = null
        } else {
          _tmpPriceTextAr = _stmt.getText(_columnIndexOfPriceTextAr)
        }
        val _tmpDescriptionAr: String?
        if (_stmt.isNull(_columnIndexOfDescriptionAr)) {
          _tmpDescriptionAr = null
        } else {
          _tmpDescriptionAr = _stmt.getText(_columnIndexOfDescriptionAr)
        }
        val _tmpDescriptionEn: String?
        if (_stmt.isNull(_columnIndexOfDescriptionEn)) {
          _tmpDescriptionEn = null
        } else {
          _tmpDescriptionEn = _stmt.getText(_columnIndexOfDescriptionEn)
        }
        val _tmpActive: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
        _tmpActive = _tmp != 0
        _item =
            BranchServiceEntity(_tmpBranchId,_tmpServiceId,_tmpPriceTextAr,_tmpDescriptionAr,_tmpDescriptionEn,_tmpActive)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Emits favourite service ids, most recently saved first by savedAtEpochMs. The ids are not
   * checked against services, so a favourite of a removed service stays listed until
   * deleteOrphanFavorites runs.
   */
  public override fun observeFavoriteServiceIds(): Flow<List<String>> = createFlow(__db, false,
      arrayOf("favorite_services")) { _connection ->
    val _sql: String = "SELECT serviceId FROM favorite_services ORDER BY savedAtEpochMs DESC"
    _connection.prepare(_sql).use { _stmt ->
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.step()) {
        val _item: String
        // Only serviceId is selected, so it sits at index 0.
        _item = _stmt.getText(0)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns a read-only count of favourite rows for one id. A result of 0 means the service is not
   * saved, so callers can use it as a membership test.
   */
  public override suspend fun favoriteServiceCount(serviceId: String): Int =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM favorite_services WHERE serviceId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, serviceId)
      if (_stmt.step()) {
        val _result: Int
        _result = _stmt.getLong(0).toInt()
        _result
      } else  {
        0
      }
    }
  }

  /**
   * Emits the value for one key. It re-runs whenever any row of sync_metadata changes, so a write
   * to a different key can emit the same value again.
   */
  public override fun observeMeta(key: String): Flow<String?> = createFlow(__db, false,
      arrayOf("sync_metadata")) { _connection ->
    val _sql: String = "SELECT value FROM sync_metadata WHERE `key` = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      if (_stmt.step()) {
        val _result: String?
        if (_stmt.isNull(0)) {
          _result = null
        } else {
          _result = _stmt.getText(0)
        }
        _result
      } else  {
        null
      }
    }
  }

  /**
   * One-shot form of observeMeta with the same null rules, run read-only outside a transaction.
   */
  public override suspend fun getMeta(key: String): String? = performSuspending(__db, true, false) {
      _connection ->
    val _sql: String = "SELECT value FROM sync_metadata WHERE `key` = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      if (_stmt.step()) {
        val _result: String?
        if (_stmt.isNull(0)) {
          _result = null
        } else {
          _result = _stmt.getText(0)
        }
        _result
      } else  {
        null
      }
    }
  }

  /**
   * Removes the favourite rows for serviceId. An id with no row deletes nothing and does not fail.
   */
  public override suspend fun deleteFavoriteService(serviceId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM favorite_services WHERE serviceId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, serviceId)
      // step() executes the DELETE. A DELETE produces no result rows, so its return value is not
      // used.
      _stmt.step()
    }
  }

  /**
   * Deletes favourites whose serviceId has no matching services.id. The check ignores
   * services.active, so favourites of inactive services survive.
   */
  public override suspend fun deleteOrphanFavorites(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM favorite_services WHERE serviceId NOT IN (SELECT id FROM services)"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Each clear empties its table in a separate transaction. If a clear and the following insert
   * are separate calls, an observer can emit the empty table in between unless the caller groups
   * both in an outer transaction.
   */
  public override suspend fun clearProviderServices(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM provider_services"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public override suspend fun clearBranchServices(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM branch_services"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public override suspend fun clearBranches(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM organization_branches"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public override suspend fun clearOrganizations(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM organizations"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public override suspend fun clearProviders(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM providers"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Leaves favourite_services untouched. deleteOrphanFavorites is the step that drops favourites
   * left without a service.
   */
  public override suspend fun clearServices(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM services"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public override suspend fun clearCategories(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM service_categories"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * No type converters are needed, because every column maps to text, a number or a 1/0 flag.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
