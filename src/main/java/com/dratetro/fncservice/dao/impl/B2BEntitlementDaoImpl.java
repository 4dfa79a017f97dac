/*
 * Reads and writes ACCOUNT.B2B_ENTITLEMENTS rows and their SerialsGroupedByCode children through
 * the injected SerialsGroupedByCodeDao. insert writes the entitlement, takes the generated ID,
 * sets it as b2bId on every child, and then inserts the children one by one. Both finders map rows
 * with a RowMapper that also loads each entitlement's children by ID, so every returned
 * entitlement comes with its list filled. partNumbersSet works from the authenticated account
 * supplied by the cached AccountDao, not from a query on this table.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.b2b.B2BEntitlement;
import com.dratetro.fncservice.common.dto.responses.b2b.SerialsGroupedByCode;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.B2BEntitlementDao;
import com.dratetro.fncservice.dao.SerialsGroupedByCodeDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class B2BEntitlementDaoImpl extends CommonDaoImpl implements B2BEntitlementDao {

    public static final Logger logger = LoggerFactory.getLogger(B2BEntitlementDaoImpl.class);
    @Autowired
    private SerialsGroupedByCodeDao serialsGroupedByCodeDao;
    /**
     * Injected by bean name, so the bean called accountDaoCached is used even where other
     * AccountDao beans exist. partNumbersSet is its only user here.
     */
    @Resource(name="accountDaoCached")
    private AccountDao accountDao;

    public B2BEntitlementDaoImpl() {
    }


    @Override
    public void insert(final B2BEntitlement b2bEntitlement) {

        PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                // Passing the ID column name asks the driver to return that generated key.
                PreparedStatement ps = connection.prepareStatement("INSERT INTO ACCOUNT.B2B_ENTITLEMENTS (SYSTEM_ID, PROGRAM_NAME, PRODUCT_NAME, PRODUCT_ID, PRODUCT_DOWNLOAD, PART_NUMBER, ACTIVATION_CODE, ACCOUNT_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new String[]{"ID"});
                int col = 1;
                ps.setString(col++, b2bEntitlement.getSystemId());
                ps.setString(col++, b2bEntitlement.getProgramName());
                ps.setString(col++, b2bEntitlement.getProductName());
                ps.setString(col++, b2bEntitlement.getProductId());
                ps.setString(col++, b2bEntitlement.getProductDownload());
                ps.setString(col++, b2bEntitlement.getPartNumber());
                ps.setString(col++, b2bEntitlement.getActivationCode());
                // ACCOUNT_ID is the column that findByAccountId and deleteByAccountId filter on.
                ps.setLong(col++, b2bEntitlement.getAccountId());
                return ps;
            }
        };
        // The helper's int result is taken as the new row's ID and widened to Long, and the
        // children need it as their foreign key.
        int generatedId = updateWithKeyHolder(preparedStatementCreator);
        b2bEntitlement.setId(new Long(generatedId));

        // Link the serials grouped by code to the b2b entitlement
        List<SerialsGroupedByCode> serialsGroupedByCodeList = b2bEntitlement.getSerialsGroupedByCodes();
        // A null child list skips both the linking and the inserts, since
        // insertSerialsGroupedByCode repeats the null check.
        if (serialsGroupedByCodeList != null) {
            for (SerialsGroupedByCode serialsGroupedByCode : serialsGroupedByCodeList) {
                serialsGroupedByCode.setB2bId(b2bEntitlement.getId()); // b2b_id is foreign key in database
            }
        }
        insertSerialsGroupedByCode(b2bEntitlement.getSerialsGroupedByCodes());
    }


    /**
     * Each child goes through its own insert call, so n children cost n statements, each expecting
     * b2bId to be set already.
     */
    private void insertSerialsGroupedByCode(List<SerialsGroupedByCode> serialsGroupedByCodeList) {
        if (serialsGroupedByCodeList != null) {
            for (SerialsGroupedByCode serialsGroupedByCode : serialsGroupedByCodeList) {
                serialsGroupedByCodeDao.insert(serialsGroupedByCode);
            }
        }
    }

    @Override
    public void update(B2BEntitlement B2BEntitlement) {

    }

    @Override
    public List<B2BEntitlement> findAll() {
        final String SELECT_ALL_B2BENTITLEMENTS_SQL = "SELECT * FROM ACCOUNT.B2B_ENTITLEMENTS";

        List<B2BEntitlement> query = getJdbcTemplate().query(SELECT_ALL_B2BENTITLEMENTS_SQL, new RowMapper<B2BEntitlement>() {
            public B2BEntitlement mapRow(ResultSet rs, int rowNum) throws SQLException {
                B2BEntitlement b2BEntitlement = new B2BEntitlement();
                // rs.getLong returns 0 for SQL NULL, so a missing ID or ACCOUNT_ID maps to 0
                // rather than null.
                b2BEntitlement.setId(rs.getLong("ID"));
                b2BEntitlement.setActivationCode(rs.getString("ACTIVATION_CODE"));
                b2BEntitlement.setPartNumber(rs.getString("PART_NUMBER"));
                b2BEntitlement.setProgramName(rs.getString("PROGRAM_NAME"));
                b2BEntitlement.setProductDownload(rs.getString("PRODUCT_DOWNLOAD"));
                b2BEntitlement.setProductId(rs.getString("PRODUCT_ID"));
                b2BEntitlement.setProductName(rs.getString("PRODUCT_NAME"));
                b2BEntitlement.setSystemId(rs.getString("SYSTEM_ID"));
                b2BEntitlement.setAccountId(rs.getLong("ACCOUNT_ID"));
                // One extra query per row loads the children, so n entitlements cost n + 1
                // queries.
                b2BEntitlement.setSerialsGroupedByCodes(findAllSerialsGroupedByCodeByID(b2BEntitlement.getId()));
                return b2BEntitlement;
            }
        });

        return query;
    }

    private List<SerialsGroupedByCode> findAllSerialsGroupedByCodeByID(final Long id) {
        return serialsGroupedByCodeDao.findByB2BEntitlementId(id);
    }

    @Override
    public List<B2BEntitlement> findByAccountId(final Long id) {
        final String SELECT_ALL_B2BENTITLEMENTS_SQL = "SELECT * FROM ACCOUNT.B2B_ENTITLEMENTS WHERE ACCOUNT_ID=?";

        List<B2BEntitlement> query = getJdbcTemplate().query(SELECT_ALL_B2BENTITLEMENTS_SQL, new RowMapper<B2BEntitlement>() {
            public B2BEntitlement mapRow(ResultSet rs, int rowNum) throws SQLException {
                B2BEntitlement b2BEntitlement = new B2BEntitlement();
                b2BEntitlement.setId(rs.getLong("ID"));
                b2BEntitlement.setActivationCode(rs.getString("ACTIVATION_CODE"));
                b2BEntitlement.setPartNumber(rs.getString("PART_NUMBER"));
                b2BEntitlement.setProgramName(rs.getString("PROGRAM_NAME"));
                b2BEntitlement.setProductDownload(rs.getString("PRODUCT_DOWNLOAD"));
                b2BEntitlement.setProductId(rs.getString("PRODUCT_ID"));
                b2BEntitlement.setProductName(rs.getString("PRODUCT_NAME"));
                b2BEntitlement.setSystemId(rs.getString("SYSTEM_ID"));
                b2BEntitlement.setAccountId(rs.getLong("ACCOUNT_ID"));
                b2BEntitlement.setSerialsGroupedByCodes(findAllSerialsGroupedByCodeByID(b2BEntitlement.getId()));
                return b2BEntitlement;
            }
        }, id);
        return query;
    }

    @Override
    public Set<String> partNumbersSet(){
        Set<String> partNumbersSet = new HashSet<String>();
        try {
            // Null is returned in three cases: no authenticated account, an account whose
            // entitlements are null or empty, and any exception, which is logged by message only.
            // Callers cannot tell these cases apart from the return value.
            Account account = accountDao.findAuthenticated();
            if (account == null)
                return null;
            Collection<B2BEntitlement> b2BEntitlementCollection = account.getB2BEntitlementCollection();
            if((b2BEntitlementCollection==null)||(b2BEntitlementCollection.size()<=0))
                return null;
            // The HashSet collapses repeated part numbers; for example, entitlements with parts A,
            // A and B yield {A, B}.
            for (B2BEntitlement item : b2BEntitlementCollection){
                partNumbersSet.add(item.getPartNumber());
            }
            return partNumbersSet;
        }catch(Exception e){
            logger.error(e.getMessage());
        }
        return null;
    }

    @Override
    public void deleteById(final String id) {
        final String DELETE_B2BENTITLEMENTS_BY_ID_SQL = "DELETE FROM ACCOUNT.B2B_ENTITLEMENTS WHERE ID=?";
        // The ID is bound as a String, and conversion to the column's type is left to the driver
        // and database.
        getJdbcTemplate().update(DELETE_B2BENTITLEMENTS_BY_ID_SQL, id);
    }

    /**
     * Errors are logged and rethrown, so the caller can tell that the rows were not deleted.
     */
    @Override
    public void deleteByAccountId(final Long accountId) {
        final String DELETE_B2BENTITLEMENTS_BY_ACCOUNT_ID_SQL = "DELETE FROM ACCOUNT.B2B_ENTITLEMENTS WHERE ACCOUNT_ID=?";
        try {
            getJdbcTemplate().update(DELETE_B2BENTITLEMENTS_BY_ACCOUNT_ID_SQL, accountId);
        }catch (RuntimeException e){
            logger.error(e.getMessage());
            throw e;
        }
    }
}
