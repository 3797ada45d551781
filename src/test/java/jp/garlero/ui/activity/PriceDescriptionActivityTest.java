/*
 * Opens the price page from the settings tab. It checks that each of the three media message kinds
 * is followed by its star cost, taken from the server's seed data.
 */
package jp.garlero.ui.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import jp.garlero.SignedInTest;
import start.AppDriver;

public class PriceDescriptionActivityTest extends SignedInTest {

    @Before
    public void signIn() throws Exception {
        signIn("しちろう", 1, "1990-05-05", "idfa-price");
    }

    @Test
    public void theOptionTabsPriceRowListsEachMessageKindWithTheServersStarCost() throws Exception {
        // costs maps the kind names image, movie and sound to their star numbers.
        JSONObject costs = seed().getJSONObject("media_message_consume_point_num");
        Activity top = driver.launch();
        TopTabJobsTest.click(top, "設定");
        TopTabJobsTest.click(top, "料金説明");
        Activity page = driver.follow();

        assertEquals(PriceDescriptionActivity.class, page.getClass());
        List<String> texts = AppDriver.texts(page);
        String[][] rows = {{"画像を送りました", "image"}, {"動画を送りました", "movie"}, {"音声を送りました", "sound"}};
        for (String[] row : rows) {
            // The cost is read from the text just after each label, so the page must lay out every
            // pair in that order. A missing label gives indexOf -1 and reads texts.get(0) instead.
            assertEquals(costs.getInt(row[1]) + "スター", texts.get(texts.indexOf(row[0]) + 1));
        }
    }
}
