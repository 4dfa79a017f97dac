/*
 * Caches update holders by update id and builds a holder from the db record the first time an id
 * is looked up. Holders are fetched from the Spring application context and are given their
 * update; they then reload their download status and set up notification before being cached. get
 * is synchronized, so concurrent lookups of a missing id build only one holder; the other
 * inherited HashMap methods, such as put and keySet, have no synchronization here.
 */
package com.dratetro.fncservice.service.impl;

import com.dratetro.fncservice.common.ProductUpdate;
import com.dratetro.fncservice.common.dto.ErrorEntity;
import com.dratetro.fncservice.common.exceptions.FncServiceException;
import com.dratetro.fncservice.dao.ProductUpdateDao;
import com.dratetro.fncservice.service.UpdateHashMap;
import com.dratetro.fncservice.utils.UpdateHolder;

import java.net.MalformedURLException;
import java.util.HashMap;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class UpdateHashMapImpl extends HashMap<String, UpdateHolder> implements UpdateHashMap, ApplicationContextAware
{
    ApplicationContext applicationContext;

    @Autowired
    private ProductUpdateDao updateDao;

    /**
     * Never returns null: a miss queries the db with key.toString() and throws error "2" when the
     * record is absent. A null key fails at toString().
     */
    @Override
    public synchronized UpdateHolder get( Object key )
    {
        UpdateHolder updateHolder = super.get( key );
        if ( updateHolder == null )
        {
            // not cached yet: load the update from the db and cache it
            ProductUpdate productUpdate = updateDao.findById( key.toString() );
            if ( productUpdate == null )
            {
                throw new FncServiceException( new ErrorEntity( "2", null,
                        "Update " + key + " not found at db" ) );
            }
            updateHolder = createUpdate( productUpdate );
            put( key.toString(), updateHolder );
        }
        return updateHolder;
    }

    /**
     * A MalformedURLException from initNotification is wrapped and thrown before the put in get,
     * so no holder is cached and the next get for that id tries again.
     */
    private UpdateHolder createUpdate( ProductUpdate update )
    {
        UpdateHolder bean = applicationContext.getBean( UpdateHolder.class );
        bean.setProductUpdate( update );
        bean.reloadDownloadStatus();
        try
        {
            bean.initNotification();
        }
        catch ( MalformedURLException e )
        {
            throw new FncServiceException( e );
        }
        return bean;
    }

    /**
     * Spring calls this during bean setup; createUpdate depends on the stored context to obtain
     * holders.
     */
    @Override
    public void setApplicationContext( ApplicationContext applicationContext ) throws BeansException
    {
        this.applicationContext = applicationContext;
    }

}
