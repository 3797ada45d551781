package folder;

/** A mail folder: a row of the mail_folders table. */
public class MailFolder {
    public final int id;
    public final String name;
    /**
     * id, name and sortNum hold the id, name and sort_num columns.
     */
    public final int sortNum;

    public MailFolder(int id, String name, int sortNum) {
        this.id = id;
        this.name = name;
        this.sortNum = sortNum;
    }
}
