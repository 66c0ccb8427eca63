/*
 * Tests AutoCompleteAdapter's filter. getFilteredValues records each text it is asked for and
 * returns the words of a fixed list that start with that text. The items must follow the typed
 * text, the same text is not asked for twice in a row, and an empty result keeps the earlier
 * items.
 */
package weldanex.android;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AutoCompleteAdapterTest {

	private final List<String> asked = new ArrayList<String>();

	private final AutoCompleteAdapter<String> adapter = new AutoCompleteAdapter<String>(RuntimeEnvironment.getApplication(),
			android.R.layout.simple_list_item_1, android.R.id.text1) {
		@Override
		protected Collection<String> getFilteredValues(CharSequence constraint) {
			asked.add(constraint.toString());
			List<String> out = new ArrayList<String>();
			for (String word : Arrays.asList("cat", "car", "dog", "cart"))
				if (word.startsWith(constraint.toString()))
					out.add(word);
			return out;
		}
	};

	/**
	 * Android's Filter works on a worker thread and publishes on the main thread, so this sleeps
	 * and idles the looper twenty times, about 400 ms.
	 */
	private void filter(String constraint) throws InterruptedException {
		adapter.getFilter().filter(constraint);
		for (int i = 0; i < 20; i++) {
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private List<String> items() {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(adapter.getItem(i));
		return items;
	}

	@Test
	public void theListHoldsTheValuesForTheTypedText() throws Exception {
		filter("ca");
		// Matches keep the fixed list's order: cat, car, cart, unsorted.
		assertEquals("[cat, car, cart]", items().toString());
		filter("car");
		assertEquals("[car, cart]", items().toString());
	}

	@Test
	public void aRepeatedTextIsNotAskedAgainAndNoMatchKeepsTheList() throws Exception {
		filter("do");
		filter("do");
		// The second "do" never reached getFilteredValues.
		assertEquals("[do]", asked.toString());
		assertEquals("[dog]", items().toString());
		filter("x");
		// "x" matches nothing, yet the dog item stays.
		assertEquals("[dog]", items().toString());
	}
}
