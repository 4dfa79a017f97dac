package com.dratetro.fncservice.utils;

import com.dratetro.fncservice.common.UsageInfo;
import com.dratetro.fncservice.common.dto.ErrorEntity;
import com.dratetro.fncservice.common.dto.InfoContainer;
import com.dratetro.fncservice.common.dto.SimpleAnalyticsInfoEntity;
import com.dratetro.fncservice.common.exceptions.FncServiceException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 *  The class ExtendedEscapeUtils is used for escaping XML symbols and rejecting unacceptable ones. 
 */

public class ExtendedEscapeUtils {
	
	/**
	 * The regular expression to locate UTF symbols in code format (like u2018).
	 */
	public static final String UTF_SYMBOL_CODE_REPRESENTATION_REGEXP = "\\\\[Uu][0-9A-Fa-f]{4}";
	
	/**
	 * The regular expression to locate UTF symbols in XML format (like &#8216;).
	 */
	public static final String UTF_SYMBOL_XML_REPRESENTATION_REGEXP = "&#\\d{4};";

	/**
	 * The pattern to locate UTF symbols in code format (like u2018).
	 */
	protected static final Pattern UTF_SYMBOL_CODE_REPRESENTATION_PATTERN = Pattern.compile(UTF_SYMBOL_CODE_REPRESENTATION_REGEXP);
	
	/**
	 * The pattern to locate UTF symbols in XML format (like &#8216;).
	 */
	protected static final Pattern UTF_SYMBOL_XML_REPRESENTATION_PATTERN = Pattern.compile(UTF_SYMBOL_XML_REPRESENTATION_REGEXP);

	/**
	 * The maximum length of the string (exclusive). 
	 */
	public static final int MAX_INFO_STRING_LENGTH = 460;
	
	/**
	 * This method is escaping symbols in InfoContainer object. 
	 */
	public static void escapeXmlSymbols(InfoContainer info) {
		escapeXmlSymbols(info.getAnalyticsInfo());
		escapeXmlSymbols(info.getUsageInfo());
	}

	/**
	 * This method is escaping symbols in List of UsageInfo objects. 
	 */
	public static void escapeXmlSymbols(List<UsageInfo> usageInfos) {
		for (UsageInfo usageInfo : usageInfos) {
			// escapeXml validates each value first. A rejected value throws, and entries before it
			// stay escaped.
			usageInfo.setAction(escapeXml(usageInfo.getAction()));
			usageInfo.setValue(escapeXml(usageInfo.getValue()));
		}		
	}
	
	/**
	 * This method is escaping symbols in Map<String, String> objects. 
	 */
	public static void escapeXmlSymbols(Map <String, String> map) {
		// Keys change when escaped, so they cannot be replaced during iteration. A separate map is
		// built instead.
		Iterator <Map.Entry<String, String>> iterator = map.entrySet().iterator();
		HashMap <String, String> temp = new HashMap <String, String>();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			temp.put(escapeXml(entry.getKey()),escapeXml(entry.getValue()));
		}
		// The map is cleared and refilled only after every entry has passed, so a rejected entry
		// leaves the map untouched.
		map.clear();
		map.putAll(temp);
	}

	/**
	 * This method is escaping symbols in SimpleAnalyticsInfoEntity object.
	 */
	public static void escapeXmlSymbols(SimpleAnalyticsInfoEntity simpleAnalyticsInfoEntity) {
		// Each field is checked just before it is replaced. A failure part way leaves the earlier
		// fields already escaped.
		simpleAnalyticsInfoEntity.setKey(escapeXml(simpleAnalyticsInfoEntity.getKey()));
		simpleAnalyticsInfoEntity.setProductCode(escapeXml(simpleAnalyticsInfoEntity.getProductCode()));
		simpleAnalyticsInfoEntity.setProductGroupName(escapeXml(simpleAnalyticsInfoEntity.getProductGroupName()));
		simpleAnalyticsInfoEntity.setValue(escapeXml(simpleAnalyticsInfoEntity.getValue()));
	}
	
	/**
	 * This method unescapes symbols in InfoContainer object. 
	 */
	public static void unescapeXmlSymbols(InfoContainer info) {
		unescapeXmlSymbols(info.getAnalyticsInfo());
		unescapeXmlSymbols(info.getUsageInfo());
	}

	/**
	 * This method unescapes symbols in List of UsageInfo objects. 
	 */
	public static void unescapeXmlSymbols(List<UsageInfo> usageInfos) {
		for (UsageInfo usageInfo : usageInfos) {
			// Unescaping runs no symbol or length checks.
			usageInfo.setAction(StringEscapeUtils.unescapeXml(usageInfo.getAction()));
			usageInfo.setValue(StringEscapeUtils.unescapeXml(usageInfo.getValue()));
		}		
	}
	
	/**
	 * This method unescapes symbols in Map<String, String> objects. 
	 */
	public static void unescapeXmlSymbols(Map <String, String> map) {
		Iterator <Map.Entry<String, String>> iterator = map.entrySet().iterator();
		HashMap <String, String> temp = new HashMap <String, String>();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			temp.put(StringEscapeUtils.unescapeXml(entry.getKey()), StringEscapeUtils.unescapeXml(entry.getValue()));
		}
		map.clear();
		map.putAll(temp);
	}

	/**
	 * This method unescapes symbols in SimpleAnalyticsInfoEntity object.
	 */
	public static void unescapeXmlSymbols(SimpleAnalyticsInfoEntity simpleAnalyticsInfoEntity) {
		simpleAnalyticsInfoEntity.setKey(StringEscapeUtils.unescapeXml(simpleAnalyticsInfoEntity.getKey()));
		simpleAnalyticsInfoEntity.setProductCode(StringEscapeUtils.unescapeXml(simpleAnalyticsInfoEntity.getProductCode()));
		simpleAnalyticsInfoEntity.setProductGroupName(StringEscapeUtils.unescapeXml(simpleAnalyticsInfoEntity.getProductGroupName()));
		simpleAnalyticsInfoEntity.setValue(StringEscapeUtils.unescapeXml(simpleAnalyticsInfoEntity.getValue()));
	}
	
	/**
	 * This method is escaping symbols in received string.
	 * @param string String where need to escape symbols.
	 * @return The escaped String.
	 */
	public static String escapeXml(String string) {
		// The check runs on the raw input, before escaping. commons-lang 2 escapes characters
		// above 0x7F as numeric entities, so escaped output can hold &#NNNN; forms that this check
		// rejects. Do not check or escape the result again.
		checkForUnacceptableSymbols(string);
		String escaped = StringEscapeUtils.escapeXml(string);
	    return escaped;
	}
	
	/**
	 * This method is checking the SimpleAnalyticsInfoEntity for the presence of unacceptable symbols . 
	 */
	public static void checkForUnacceptableSymbols(SimpleAnalyticsInfoEntity simpleAnalyticsInfoEntity) {
		checkForUnacceptableSymbols(simpleAnalyticsInfoEntity.getKey());
		checkForUnacceptableSymbols(simpleAnalyticsInfoEntity.getProductCode());
		checkForUnacceptableSymbols(simpleAnalyticsInfoEntity.getProductGroupName());
		checkForUnacceptableSymbols(simpleAnalyticsInfoEntity.getValue());
	}

	/**
	 * This method is checking the string length.
	 */
	public static void checkForStringLength(String string) {
		// The limit is exclusive: 459 characters pass and 460 throw. A null string throws
		// NullPointerException here, before the blank handling below.
		if (string.length() >= MAX_INFO_STRING_LENGTH) {
			// Code 25 is shared with the symbol check, so the two rejections differ only in
			// message text. Both messages echo the whole input.
			throw new FncServiceException(new ErrorEntity("25", null, 
					"String is too long. Max length should be less than " + MAX_INFO_STRING_LENGTH + ". String is " + string));
		}
	}
	
	/**
	 * This method is checking the InfoContainer for the presence of unacceptable symbols . 
	 */
	public static void checkForUnacceptableSymbols(InfoContainer info) {
		checkForUnacceptableSymbols(info.getAnalyticsInfo());
		checkForUnacceptableSymbols(info.getUsageInfo());
	}

	/**
	 * This method is checking the List of UsageInfo objects for the presence of unacceptable symbols. 
	 */
	public static void checkForUnacceptableSymbols(List<UsageInfo> usageInfos) {
		for (UsageInfo usageInfo : usageInfos) {
			checkForUnacceptableSymbols(usageInfo.getAction());
			checkForUnacceptableSymbols(usageInfo.getValue());
		}
	}
	
	/**
	 * This method is checking the Map<String, String> objects for the presence of unacceptable symbols. 
	 */
	public static void checkForUnacceptableSymbols(Map <String, String> map) {
		Iterator <Map.Entry<String, String>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			checkForUnacceptableSymbols(entry.getKey());
			checkForUnacceptableSymbols(entry.getValue());
		}
	}
	
	/**
	 * This method is checking the received string for its length and the presence of unacceptable symbols . 
	 * Here the unacceptable symbols - are symbols written in code format (like u2018) or XML format (like &#8216;). 
	 * @param string String to check.
	 */
	public static void checkForUnacceptableSymbols(String string) {
		// Length is checked first, so an over-long string is reported as too long even if it also
		// holds forbidden sequences.
		checkForStringLength(string);
		checkForUtfCodeSequences(string);
		checkForUtfXmlSequences(string);
	}

	/**
	 * This method is checking the received string for the presence of UTF code symbols. 
	 * @param string String to check.
	 */
	public static void checkForUtfCodeSequences(String string) {
		// Empty or whitespace-only strings pass unchecked.
		if (StringUtils.isBlank(string)) {
			// do nothing for the blank string
		} else {
			Matcher matcher = UTF_SYMBOL_CODE_REPRESENTATION_PATTERN.matcher(string);
			checkForSequences(string, matcher);
		}
	}

	/**
	 * This method is checking the received string for the presence of UTF unacceptable XML symbols. 
	 * @param string String to check.
	 */
	public static void checkForUtfXmlSequences(String string) {
		if (StringUtils.isBlank(string)) {
			// do nothing for the blank string
		} else {
			// Needs exactly four decimal digits: "&#8216;" is rejected, while "&#233;" and
			// "&#x2018;" are not.
			Matcher matcher = UTF_SYMBOL_XML_REPRESENTATION_PATTERN.matcher(string);
			checkForSequences(string, matcher);
		}
	}
	
	/**
	 * This method is checking the received string for the presence of UTF unacceptable symbols and throws FncServiceException  
	 * on presence of these symbols. 
	 * @param string String to check.
	 * @param matcher Matcher of regular expression search.
	 */
	public static void checkForSequences(String string, Matcher matcher) {
		StringBuilder sb = new StringBuilder();
		while (matcher.find()) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(string.substring(matcher.start(), matcher.end()));
		}		
		if (sb.length() > 0) {
			throw new FncServiceException(new ErrorEntity("25", null, 
					"Unacceptable symbol(s): {" + sb + "} found at string " + string));			
		}
	}
}
