/*
 * Extends the base connector's reset so that it first clears this datasource's entries from a Solr
 * collection used as a user and group cache, and then runs the base reset. The collection name is
 * read from the datasource's security-trimming properties. When that name is blank, a template
 * with the datasource id filled in is used instead.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.models.DataSource;

import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharePointConnector extends AndaConnector {

	  private static final Logger LOG = LoggerFactory.getLogger(SharePointConnector.class);

	  @Inject
	  public SharePointConnector(SolrClientFactory solrClientFactory) {
	    super(solrClientFactory);
	  }
	  
	  @Override
	  public void reset(String datasourceID) throws Exception {
		  DataSource ds = getDataSource(datasourceID);
		  String usergroupCollectionName = getCollectionName(ds);
		  try {
		    	SolrClient solrClient = solrClientFactory.getSolrServer(usergroupCollectionName);
		    	// Deletes every document matching ds_id_s:<id>, for example ds_id_s:site1, and
		    	// then commits that collection.
		    	solrClient.deleteByQuery(String.format("%s:%s", "ds_id_s",datasourceID));
		    	solrClient.commit(usergroupCollectionName);
		  } catch (IllegalArgumentException e) {
		      // Collection not found
			  if (!e.getMessage().endsWith(usergroupCollectionName+" not found")) {
				  // A missing collection is tolerated only when the message ends with "<name> not
				  // found". Any other illegal-argument error propagates, and the base reset is
				  // then skipped.
				  throw e;
			  }
		  }
		  super.reset(datasourceID);
	  }

	  private String getCollectionName(DataSource ds)
	  {
		  Map<String, Object> properties = ds.getProperties();
	      @SuppressWarnings("unchecked")
	      Map<String, Object> enableSecurityTrimming  = (Map<String, Object>) properties.get("enable_security_trimming");
	      if(enableSecurityTrimming == null)
	    	  return null;
	      String res = (String)enableSecurityTrimming.get("f.user_group_cache_collection_name");
	      if(StringUtils.isBlank(res))
	    	  res = "sp_usr_grp_{datasource}";
	      // For example, a blank configured name and the id ds1 give sp_usr_grp_ds1.
	      res =  res.replace("{datasource}", ds.getId());
		return res;
	  }
	}
