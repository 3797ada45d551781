package app.util3;

/**
 * 選択肢正規化ユーティリティ
 */
public class ChoiceNormalizer {

    /**
     * 選択肢を正規化
     * @param choice 生の選択肢値
     * @return 正規化された選択肢値 (1-3) または無効な場合は0
     */
    public static int normalizeChoice(int choice) {
        // Negative numbers and anything above 3 both fall through to the 0 case.
        switch (choice) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 0;  // 無効な選択肢
        }
    }
}
