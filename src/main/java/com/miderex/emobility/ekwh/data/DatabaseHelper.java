/*
 * ORMLite helper for the SQLite database that holds favourite chargers and stored sessions.
 * Creating the database builds both tables. Any upgrade drops and rebuilds them: favourites are
 * read first and written back afterwards, while sessions are discarded. DAOs are built lazily and
 * cached for the helper's lifetime.
 */
package com.miderex.emobility.ekwh.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper
{
    private static final String DATABASE_NAME = "emobility.db";
    /**
     * Raising this number runs onUpgrade on existing databases, which wipes the session table.
     */
    private static final int DATABASE_VERSION = 10;

    private RuntimeExceptionDao<FavouriteCharger, String> favouritesDao;
    private RuntimeExceptionDao<Session, String> sessionsDao;

    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource)
    {
        try
        {
            TableUtils.createTable(connectionSource, FavouriteCharger.class);
            TableUtils.createTable(connectionSource, Session.class);
        } catch (java.sql.SQLException e)
        {
        	// A failure is only logged, so the helper carries on without the missing tables.
        	Log.e("ekwh", "", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        try
        {
        	// Favourites must be read before the drop, from the table as it stands at the old
        	// version; sessions are not saved and are lost.
        	List<FavouriteCharger> favouriteChargers = getFavouritesDao().queryForAll();
            TableUtils.dropTable(connectionSource, FavouriteCharger.class, true);
            TableUtils.dropTable(connectionSource, Session.class, true);
            onCreate(sqLiteDatabase, connectionSource);
            
            // Re-inserts each saved favourite into the fresh table; a null or empty list adds
            // nothing.
            onAfterUpgrade(favouriteChargers);
        } catch (java.sql.SQLException e)
        {
        	Log.e("ekwh", "", e);
        }
    }
    
    private void onAfterUpgrade(List<FavouriteCharger> favouriteChargers)
    {
    	if(favouriteChargers != null && !favouriteChargers.isEmpty())
    	{
    		for (FavouriteCharger favouriteCharger : favouriteChargers)
            {
    			getFavouritesDao().create(favouriteCharger);
            }	
    	}
    }

    public RuntimeExceptionDao<FavouriteCharger, String> getFavouritesDao()
    {
        // Created on first use and reused after that; the check is not synchronized.
        if(favouritesDao == null)
        {
        	favouritesDao = getRuntimeExceptionDao(FavouriteCharger.class);
        }
        
        return favouritesDao;
    }
    
    public RuntimeExceptionDao<Session, String> getSessionsDao()
    {
        if(sessionsDao == null)
        {
        	sessionsDao = getRuntimeExceptionDao(Session.class);
        }
        
        return sessionsDao;
    }

}
