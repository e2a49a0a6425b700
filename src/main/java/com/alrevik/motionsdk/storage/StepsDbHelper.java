/*
 * SQLite open helper for the steps database, built by StepsProvider with a reference back to it so
 * its callbacks can read the provider's managerList. Create, upgrade and downgrade each run once
 * per listed manager and call StepsDbManager's static createTable, upgradeTable or downgradeTable.
 * Upgrade and downgrade drop the table and create it again, so stored rows are lost on any version
 * change. Exceptions are logged and not rethrown, so a failed schema step does not stop the
 * database from opening.
 */
package com.alrevik.motionsdk.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alrevik.common.utils.AppLog;

final class StepsDbHelper extends SQLiteOpenHelper {

    final StepsProvider provider;

    StepsDbHelper(StepsProvider provider, Context context, String name) {
        // SQLiteOpenHelper compares version 5 with the version stored in the file to choose
        // between onUpgrade and onDowngrade.
        super(context, name, null, 5);
        this.provider = provider;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        if (null != db) {
            try {
                // A read-only database gets no table, and neither does a provider whose
                // managerList is still null.
                if (!db.isReadOnly() && provider.managerList != null) {
                    for (StepsDbManager manager : provider.managerList) {
                        StepsDbManager.createTable(db);
                    }
                }
            } catch (Exception e) {
                AppLog.exception(AppLog.LOG_DOMAIN_DATABASE, e);
            }
        } else {
            AppLog.error(AppLog.LOG_DOMAIN_DATABASE, "DB null!");
        }
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (null != db) {
            try {
                if (provider.managerList != null) {
                    for (StepsDbManager manager : provider.managerList) {
                        StepsDbManager.downgradeTable(db);
                    }
                }
            } catch (Exception e) {
                AppLog.exception(AppLog.LOG_DOMAIN_DATABASE, e);
            }
        } else {
            AppLog.error(AppLog.LOG_DOMAIN_DATABASE, "DB null!");
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (null != db) {
            try {
                if (provider.managerList != null) {
                    for (StepsDbManager manager : provider.managerList) {
                        StepsDbManager.upgradeTable(db);
                    }
                }
            } catch (Exception e) {
                AppLog.exception(AppLog.LOG_DOMAIN_DATABASE, e);
            }
        } else {
            AppLog.error(AppLog.LOG_DOMAIN_DATABASE, "DB null!");
        }
    }

}
