/*
 * Each id must be the prefix plus today's yyyyMMdd date, followed by fixed-width time and counter
 * digits, and two ids fetched back to back must differ by exactly one in the counter.
 */
package com.ralsarex.util.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * Both SeqIdGenerator classes: this package's and com.valvalio.uip.base's.
 */
public class SeqIdGeneratorTest
{
	private static void assertSuccessive(String first, String second, String prefix, int timeDigits, int counterDigits)
	{
		// For getSeqId("ORG") the pattern is ORG, the date, then 14 digits: 6 of time and 8 of
		// counter.
		String pattern = prefix + "\\d{" + (timeDigits + counterDigits) + "}";
		assertTrue(first, first.matches(pattern));
		assertTrue(second, second.matches(pattern));
		// The counter is the trailing counterDigits characters; in a 25-character getSeqId id (3 +
		// 8 + 6 + 8) it starts at index 17.
		int counterAt = first.length() - counterDigits;
		assertEquals(Long.parseLong(first.substring(counterAt)) + 1, Long.parseLong(second.substring(counterAt)));
	}

	@Test
	public void idsCarryTheIdsTheTimeAndACounter()
	{
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertSuccessive(SeqIdGenerator.getSeqId("ORG"), SeqIdGenerator.getSeqId("ORG"), "ORG" + today, 6, 8);
		// getBussId puts both arguments before the date and widens the counter to 10 digits.
		assertSuccessive(SeqIdGenerator.getBussId("ORG", "HOME"), SeqIdGenerator.getBussId("ORG", "HOME"), "ORGHOME" + today, 6, 10);
		assertSuccessive(SeqIdGenerator.getReqFormNum("ORG"), SeqIdGenerator.getReqFormNum("ORG"), "ORG" + today, 6, 8);

		assertSuccessive(com.valvalio.uip.base.SeqIdGenerator.getSeqId("ORG"), com.valvalio.uip.base.SeqIdGenerator.getSeqId("ORG"), "ORG" + today, 6, 8);
		assertSuccessive(com.valvalio.uip.base.SeqIdGenerator.getBussId("ORG", "HOME"), com.valvalio.uip.base.SeqIdGenerator.getBussId("ORG", "HOME"), "ORGHOME" + today, 6, 10);
		assertSuccessive(com.valvalio.uip.base.SeqIdGenerator.getReqFormNum("ORG"), com.valvalio.uip.base.SeqIdGenerator.getReqFormNum("ORG"), "ORG" + today, 6, 8);
	}
}
