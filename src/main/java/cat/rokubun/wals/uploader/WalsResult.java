package cat.rokubun.wals.uploader;

import java.util.List;

/**
 * The upload service's answer: {"ids":[...]}, the ids of the stored files.
 */
public class WalsResult {

    private List<String> ids;

    public List<String> getIds() {
        return ids;
    }
}
