/*
 * Contract for selectable options: an integer code plus its display text.
 */
package app.model.gender;

/**
 * ラベル付き選択肢のインターフェース
 */
public interface LabeledOption {

    int getValue();

    String getLabel();
}
