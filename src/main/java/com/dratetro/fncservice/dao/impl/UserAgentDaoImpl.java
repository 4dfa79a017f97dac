/*
 * Persists name/value pairs in ACCOUNT.USER_AGENT. insert first calls findByKey on the name and
 * writes only when no row with that name holds the same value, handing an INSERT set up to report
 * generated keys to the inherited updateWithKeyHolder. findByKey reduces both an empty and a
 * multi-row result to null.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.dao.UserAgentDao;
import com.dratetro.fncservice.dao.entitie.UserAgentEntity;
import com.dratetro.fncservice.dao.mapper.UserAgentMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.stereotype.Repository;

@Repository
public class UserAgentDaoImpl extends CommonDaoImpl implements UserAgentDao {
	
	@Override
	public int insert(final UserAgentEntity userAgentEntity) {
		UserAgentEntity existingAgent = findByKey(userAgentEntity.getName());
		// The anonymous creator reads the entity captured from the final parameter and binds NAME
		// first, then VALUE.
		PreparedStatementCreator preparedStatementCreator = new PreparedStatementCreator() {
			@Override
			public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
				PreparedStatement ps = connection.prepareStatement(
					"INSERT INTO ACCOUNT.USER_AGENT (NAME, VALUE) VALUES (?, ?)",
					Statement.RETURN_GENERATED_KEYS
				);
				ps.setString(1, userAgentEntity.getName());
				ps.setString(2, userAgentEntity.getValue());
				return ps;
			}
		};

		// An existing row with an equal value makes the call a no-op returning 0; a missing row or
		// a differing value leads to a new INSERT, not to an update of the existing row.
		if (existingAgent != null && existingAgent.getValue().equals(userAgentEntity.getValue())) {
			return 0;
		}
		return updateWithKeyHolder(preparedStatementCreator);
	}

    @Override
    public void update(UserAgentEntity userAgentEntity){
    	Object[] objects = {userAgentEntity.getName(),userAgentEntity.getValue(),userAgentEntity.getId()}; 
        update("UPDATE ACCOUNT.USER_AGENT SET NAME=?, VALUE=? WHERE ID=?", objects);
    }
    
	@Override
	public List<UserAgentEntity> findAll() {
		List<UserAgentEntity> query = getJdbcTemplate().query("SELECT * FROM ACCOUNT.USER_AGENT", new UserAgentMapper());
		return query;
	}

	@Override
	public UserAgentEntity findByKey(String key) {
		UserAgentEntity userAgentEntity = null;
		
		try{
			userAgentEntity = getJdbcTemplate().queryForObject("SELECT * FROM ACCOUNT.USER_AGENT WHERE NAME=?", new UserAgentMapper(), key);
		} catch (EmptyResultDataAccessException e) {
			userAgentEntity = null;
		} catch (IncorrectResultSizeDataAccessException e) {
			userAgentEntity = null;
		}
		
		return userAgentEntity;
	}
}
