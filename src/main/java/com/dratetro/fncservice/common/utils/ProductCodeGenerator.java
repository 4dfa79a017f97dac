/*
 * Turns a feature name into a product code: a table-driven CRC-64 of the name is cut into 5-bit
 * groups, each mapped to one character of vals. generate_table fills the shared static table from
 * poly and must run before getHashCode.
 */
package com.dratetro.fncservice.common.utils;

/**
 * Builds product codes from a CRC-64 of the feature name.
 */

public class ProductCodeGenerator 
{
	private static String vals="ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static long poly=-3932672073523589310L;
	private static long[] table=new long[256];
	
	public static void generate_table()
	{
		long i=0;
		long j=0;
		long crc=0;
		
		while(i<256)
		{
			crc=i;
			j=0;
			while(j<8)
			{
				if((crc & 0x1)!=0)
				{
					crc=crc >> 1;
					crc=crc ^ poly;
				}
				else
				{
					crc=crc >> 1;
				}
				j++;
			}
			table[(int) i]=crc;
			i++;
		}
	}
	
	private static long calculate_crc(char stream[], int n) 
	{
		int i=0;
		long crc=0;
		long index=0;
		long lookup=0;
		
	    while(i<n)
	    {
	    	// Only the low 8 bits of each char take part, so characters above 255 hash like their
	    	// low byte.
	    	index=stream[i]^crc;
	    	index=index & 0xFF;
	    	lookup=table[(int) index];
	    	crc=crc >> 8;
	    	crc=crc ^ lookup;
	    	i++;
	    }
	    return crc;	
	}
	
	public static String getHashCode(String prefix,String featureName)
	{
		String ret=prefix;
		int lower5;
		
		long code=calculate_crc(featureName.toCharArray(),featureName.toCharArray().length);
		
		int i=0;
		
		// Append 8 characters, 5 bits of the CRC each
		while(i<8)
		{
			// Eight groups use the low 40 bits, least significant first; a group of 0 appends 'A',
			// 31 appends '9'.
			lower5=(int) code&0x1F;
			ret=ret+vals.substring(lower5,lower5+1);
			
			code=code>>5;
			i++;
		}
		
		return ret;
	}

}
