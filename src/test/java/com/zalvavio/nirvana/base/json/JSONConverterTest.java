package com.zalvavio.nirvana.base.json;

import static org.junit.Assert.assertEquals;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.nirvana.nJMS.ConnectionFactoryFactory;
import com.zalvavio.nirvana.nJMS.ConnectionFactoryImpl;

import java.io.IOException;
import javax.naming.Reference;

import org.junit.Test;

public class JSONConverterTest
{
	/** A connection factory bound in JNDI carries its settings as typed JSON and gets them back. */
	@Test
	public void connectionFactoryReferenceKeepsSettings() throws Exception
	{
		ConnectionFactoryImpl factory = new ConnectionFactoryImpl("nsp://localhost:9000");
		factory.setReconnectInterval(1234L);
		factory.setSyncBatchSize(77);
		Reference ref = factory.getReference();

		ConnectionFactoryImpl copy = (ConnectionFactoryImpl) new ConnectionFactoryFactory().getObjectInstance(ref, null, null, null);

		assertEquals(1234L, copy.getReconnectInterval());
		assertEquals(77, copy.getSyncBatchSize());
	}

	/** Nested dictionaries and arrays keep their value types; nesting beyond the limit is refused. */
	@Test
	public void typedRoundTripAndDepthLimit() throws Exception
	{
		fEventDictionary inner = new fEventDictionary();
		inner.put("c", 'x');
		fEventDictionary dic = new fEventDictionary();
		dic.put("i", 5);
		dic.put("longs", new long[] { 1L, 2L });
		dic.put("inner", inner);

		fEventDictionary back = JSONConverter.jsonToDictionary(JSONConverter.toJSON(dic, true), 2);

		assertEquals(Integer.valueOf(5), back.get("i"));
		assertEquals(2L, ((long[]) back.get("longs"))[1]);
		assertEquals(Character.valueOf('x'), back.getDictionary("inner").get("c"));
		try
		{
			JSONConverter.jsonToDictionary(JSONConverter.toJSON(dic, true), 1);
			throw new AssertionError("nesting limit not applied");
		}
		catch (IOException expected)
		{
		}
	}

	/** An untyped double array whose first value is whole is read back as doubles. */
	@Test
	public void untypedDoubleArrayStartingWithWholeValue() throws Exception
	{
		fEventDictionary dic = new fEventDictionary();
		dic.put("prices", new double[] { 1.0, 2.5 });

		fEventDictionary back = JSONConverter.jsonToDictionary(JSONConverter.toJSON(dic, false), 2);

		assertEquals(2.5, ((double[]) back.get("prices"))[1], 0.0);
	}
}
