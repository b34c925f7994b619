/*
 * Sets up the greenDAO session for the NetRequest table. The constructor clones that DAO's config
 * from the map, attaches an identity scope of the requested type and registers the DAO under the
 * entity class. clear then empties that scope.
 */
package co.drasalix.snapask.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

  private final DaoConfig netRequestConfig;

  private final NetRequestModelDao netRequestDao;

  public DaoSession(SQLiteDatabase db, IdentityScopeType type,
                    Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
    super(db);

    netRequestConfig = daoConfigMap.get(NetRequestModelDao.class).clone();
    netRequestConfig.initIdentityScope(type);

    netRequestDao = new NetRequestModelDao(netRequestConfig, this);

    registerDao(NetRequestModel.class, netRequestDao);
  }

  public void clear() {
    // Only the identity scope is cleared; nothing here deletes database rows.
    netRequestConfig.getIdentityScope().clear();
  }

  public NetRequestModelDao getNetRequestDao() {
    return netRequestDao;
  }

}
