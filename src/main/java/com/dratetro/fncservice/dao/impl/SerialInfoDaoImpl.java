/*
 * Inserts and reads rows of ACCOUNT.SERIAL_INFO through the update and queryForList helpers
 * inherited from CommonDaoImpl, binding values as an Object array and turning each returned column
 * map into a SerialInfo by hand.
 */
package com.dratetro.fncservice.dao.impl;

import com.dratetro.fncservice.common.dto.responses.b2b.SerialInfo;
import com.dratetro.fncservice.dao.SerialInfoDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class SerialInfoDaoImpl extends CommonDaoImpl implements SerialInfoDao {

    @Override
    public void insert(SerialInfo serialInfo) {
        // The array order must match the column order in the INSERT: serial number, display name,
        // then SGBC_ID.
        Object[] objects = {serialInfo.getSerialNumber(), serialInfo.getSerialDisplayName(), serialInfo.getSgbcId()};
        update("INSERT INTO ACCOUNT.SERIAL_INFO (" +
                "SERIAL_NUMBER" + ", " +
                "SERIAL_DISPLAY_NAME" + ", " +
                "SGBC_ID" +
                ") VALUES (" +
                "?, ?, ?)", objects);
    }

    @Override
    public void update(SerialInfo serialInfo) {

    }

    @Override
    public List<SerialInfo> findAll() {
        return null;
    }


    @Override
    public List<SerialInfo> findSerialInfoBySerialsGroupedByCodeById(Long serialsGroupedByCodeId) {
        Object[] objects = {serialsGroupedByCodeId};
        List<SerialInfo> serialInfoList = new ArrayList<SerialInfo>();
        // Returns every row whose SGBC_ID equals the argument; the loop below copies each into a
        // new SerialInfo.
        List<Map<String, Object>> maps = queryForList("SELECT * FROM ACCOUNT.SERIAL_INFO WHERE SGBC_ID=?", objects);
        if (maps != null) {
            for (Map<String, Object> map : maps) {
                SerialInfo serialInfo = new SerialInfo();
                // ID and SGBC_ID are read as Integer and widened to Long, so the driver must
                // return them as Integer; a null in either column throws NullPointerException when
                // it is unboxed for new Long.
                Integer id = (Integer) map.get("ID");
                String serialNumber = (String) map.get("SERIAL_NUMBER");
                String serialDisplayName = (String) map.get("SERIAL_DISPLAY_NAME");
                Integer sgbcId = (Integer) map.get("SGBC_ID");
                serialInfo.setId(new Long(id));
                serialInfo.setSerialNumber(serialNumber);
                serialInfo.setSerialDisplayName(serialDisplayName);
                serialInfo.setSgbcId(new Long(sgbcId));
                serialInfoList.add(serialInfo);
            }
        }
        // No matching rows gives an empty list, not null.
        return serialInfoList;
    }

    @Override
    public void deleteById(String id) {

    }
}
