package inc.yukawa.chain.modules.docs.service.elastic;

import org.springframework.web.reactive.function.client.WebClient;

/**
 * Reads the earlier versions of files from their Elasticsearch index, where each is keyed fileId@version.
 */
public class FileHistoryElasticReadDao extends FileInfoElasticReadDao {

    public FileHistoryElasticReadDao(WebClient elastic, String index) {
        super(elastic, index);
    }
}
