package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.dto.responses.NotYetDownloaded;
import com.dratetro.fncservice.dao.NotYetDownloadedDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class NotYetDownloadedDaoImpl extends CommonDaoImpl implements NotYetDownloadedDao {

    /**
     * The item carries no account, so the row is stored without one.
     */
    @Override
    public void insert(NotYetDownloaded notYetDownloaded) {
        Object[] objects = {notYetDownloaded.getName(), notYetDownloaded.getCode(), null};
        update(INSERT_SQL, objects);
    }

    /**
     * Replaces every stored item of the account with the given list. A null list only clears.
     */
    @Override
    public void insertBatchWithCleanByAccountId(Long accountId, List<NotYetDownloaded> notYetDownloadedList) {
        deleteByAccountId(accountId);
        if (notYetDownloadedList != null) {
            for (NotYetDownloaded notYetDownloaded : notYetDownloadedList) {
                Object[] objects = {notYetDownloaded.getName(), notYetDownloaded.getCode(), accountId};
                update(INSERT_SQL, objects);
            }
        }
    }

    /**
     * The item carries no id to match a row by, so there is nothing to update.
     */
    @Override
    public void update(NotYetDownloaded notYetDownloaded) {

    }

    @Override
    public List<NotYetDownloaded> findAll() {
        return convertRows(queryForList(FIND_ALL));
    }

    @Override
    public List<NotYetDownloaded> findByAccountId(Long accountId) {
        Object[] objects = {accountId};
        return convertRows(queryForList(FIND_BY_ACCOUNT_ID, objects));
    }

    @Override
    public void deleteById(String id) {
        Object[] objects = {id};
        update(DELETE_BY_ID_SQL, objects);
    }

    @Override
    public void deleteByAccountId(Long accountId) {
        Object[] objects = {accountId};
        update(DELETE_BY_ACCOUNT_ID, objects);
    }

    /**
     * Always returns a list, which is empty when there are no rows.
     */
    private List<NotYetDownloaded> convertRows(List<Map<String, Object>> rows) {
        List<NotYetDownloaded> notYetDownloadedList = new ArrayList<NotYetDownloaded>();
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                NotYetDownloaded notYetDownloaded = new NotYetDownloaded();
                notYetDownloaded.setName((String) row.get(NAME));
                notYetDownloaded.setCode((String) row.get(CODE));
                notYetDownloadedList.add(notYetDownloaded);
            }
        }
        return notYetDownloadedList;
    }
}
