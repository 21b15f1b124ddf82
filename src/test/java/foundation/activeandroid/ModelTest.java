/*
 * Checks the model layer against a real database under Robolectric. Saving inserts a new object
 * and updates one that is already stored, Select handles bound where arguments, ascending and
 * descending order and single-row reads, and Delete empties the table.
 */
package foundation.activeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import foundation.activeandroid.query.Delete;
import foundation.activeandroid.query.Select;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * The test relies on these public fields being written by save and read back by Select.
     */
    public static class Note extends Model {
        public String name;
        public long time;
        public boolean done;
    }

    private static Note save(String name, long time) {
        Note note = new Note();
        note.name = name;
        note.time = time;
        note.save();
        return note;
    }

    @Test
    public void saveInsertsThenUpdatesTheSameRow() {
        Note note = save("a", 1);
        Long id = note.getId();
        note.name = "b";
        note.done = true;
        // A second save on an object that is already stored must update its row; the asserts check
        // that there is still one row with the same id.
        note.save();
        List<Note> all = new Select().from(Note.class).execute();
        assertEquals(1, all.size());
        assertEquals(id, all.get(0).getId());
        assertEquals("b", all.get(0).name);
        assertTrue(all.get(0).done);
    }

    @Test
    public void selectWhereOrderByAndDeleteAll() {
        save("a", 1);
        save("b", 3);
        save("a", 2);
        // Of the three rows, two match "a" and time > 0. Ordered by time ascending, the first is
        // the row with time 1.
        List<Note> as = new Select().from(Note.class).where("name = ? AND time > ?", "a", 0).orderBy("time").execute();
        assertEquals(2, as.size());
        assertEquals(1, as.get(0).time);
        // With DESC the "a" rows come as 2 and then 1, and executeSingle returns the first, so 2.
        assertEquals(2, new Select().from(Note.class).where("name = ?", "a").orderBy("time DESC").executeSingle().time);
        // The quoted text travels as a bound value, so it is compared as a literal name and
        // matches no row. An empty result shows that the argument was not spliced into the SQL.
        assertTrue(new Select().from(Note.class).where("name = ?", "a' OR 'a' = 'a").execute().isEmpty());

        new Delete().from(Note.class).execute();
        assertTrue(new Select().from(Note.class).execute().isEmpty());
        // On an empty table executeSingle gives null, not an exception.
        assertNull(new Select().from(Note.class).executeSingle());
    }
}
