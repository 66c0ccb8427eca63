/*
 * Checks that an Invoker subclass made without arguments takes its name from its one declared
 * method, greet, and that invoke calls it.
 */
package syrinor.java;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InvokerTest {

	@Test
	public void aSubclassMadeWithoutArgumentsCallsItsOwnMethod() {
		Invoker greet = new Invoker() {
			String greet(String name) {
				return "hello " + name;
			}
		};
		assertEquals("greet", greet.getName());
		assertEquals("hello Ann", greet.invoke("Ann"));
	}
}
