/*
 * Tests the binary triggers fANDTrigger and fORTrigger, each built through initialiseBinary from
 * two Switch triggers the test can turn on and off. Switch notifies its observers on every change.
 * The AND tests check that such a change passes through to the joined trigger's observers and that
 * close reaches both operands and stops further notices. The last test checks which comparison
 * setupOperand selects for each operator text.
 */
package com.zalvavio.foundation.scheduler;

import org.junit.Test;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class fBinaryTriggersTest
{
	/**
	 * A trigger whose condition the test sets
	 */
	private static final class Switch extends fTrigger
	{
		/**
		 * Read directly by the tests: on is the condition and closed records a close call.
		 */
		boolean on;
		boolean closed;

		void set(boolean aOn)
		{
			// Setting the state alone is not enough: setChanged and notifyObservers are what let a
			// joined trigger see the change.
			on = aOn;
			setChanged();
			notifyObservers();
		}

		public boolean evaluate()
		{
			return on;
		}

		public String getValue()
		{
			return String.valueOf(on);
		}

		public fTrigger initialise(Queue<String> aParameters)
		{
			return this;
		}

		public void close()
		{
			closed = true;
		}
	}

	/**
	 * As fLinker joins two triggers: the right-hand one first, then the left-hand one
	 */
	private static fTrigger join(fTrigger aPrototype, fTrigger aLHS, fTrigger aRHS)
	{
		Queue<Object> params = new LinkedList<Object>();
		// Right-hand operand first, then left-hand, the order the comment above gives for
		// initialiseBinary.
		params.add(aRHS);
		params.add(aLHS);
		return aPrototype.initialiseBinary(params);
	}

	@Test
	public void andHoldsOnlyWhileBothHoldAndPassesChangesOn()
	{
		Switch lhs = new Switch();
		Switch rhs = new Switch();
		fTrigger and = join(new fANDTrigger(), lhs, rhs);
		final int[] told = {0};
		and.addObserver(new Observer()
		{
			public void update(Observable o, Object arg)
			{
				told[0]++;
			}
		});
		lhs.set(true);
		assertFalse(and.evaluate());
		rhs.set(true);
		assertTrue(and.evaluate());
		// Both changes are passed on, including the first, after which AND was still false.
		assertEquals(2, told[0]);
		and.close();
		assertTrue(lhs.closed && rhs.closed);
		lhs.set(false);
		// After close the left operand's change no longer reaches the AND trigger's observer.
		assertEquals(2, told[0]);
	}

	@Test
	public void orHoldsWhileEitherHolds()
	{
		Switch lhs = new Switch();
		Switch rhs = new Switch();
		fTrigger or = join(new fORTrigger(), lhs, rhs);
		assertFalse(or.evaluate());
		rhs.set(true);
		assertTrue(or.evaluate());
		rhs.set(false);
		lhs.set(true);
		assertTrue(or.evaluate());
	}

	@Test
	public void operandTextSelectsComparison()
	{
		Switch t = new Switch();
		String[] ops = {"==", "=", "<", ">", "<=", ">=", "!=", "<>", "bogus"};
		// Expected results of compare(3, 5) per operator: "==" and "=" false, "<" true, ">" false,
		// "<=" true, ">=" false, "!=" and "<>" true, and the unknown "bogus" false.
		boolean[] threeVsFive = {false, false, true, false, true, false, true, true, false};
		for (int i = 0; i < ops.length; i++)
		{
			t.setupOperand(ops[i]);
			assertEquals(ops[i], threeVsFive[i], t.compare(3, 5));
		}
	}
}
