package raldelor;
import com.google.protobuf.GeneratedMessageLite;

/**
 * Messages only nests the generated message classes and holds no state of its own here.
 */
public final class Messages {
/**
 * KaspadRequest is a protobuf-lite message, and a built one is meant to stay unchanged. All edits
 * go through its Builder, which works on its own copy in instance and hands that copy out from
 * build().
 */
public  static  final  class KaspadRequest extends
    GeneratedMessageLite<KaspadRequest, KaspadRequest.Builder> implements
    // @@protoc_insertion_point(message_implements:raldelor.KaspadRequest)
					   KaspadRequestOrBuilder {
    /**
     * Protobuf type {@code raldelor.KaspadRequest}
     */
    public static final class Builder extends
				 GeneratedMessageLite.Builder<
				 KaspadRequest, Builder> implements
    // @@protoc_insertion_point(builder_implements:raldelor.KaspadRequest)
						       KaspadRequestOrBuilder {

      /**
       * <code>.raldelor.GetCoinSupplyRequestMessage getCoinSupplyRequest</code>
       */
      public Builder mergeGetCoinSupplyRequest(Rpc.GetCoinSupplyRequestMessage value) {
	// copyOnWrite() must run before any write to instance. After build() the builder may share
	// instance with the message it returned, and copyOnWrite() clones it first so that message
	// keeps its old field values. Dropping the call, or moving it after the write, would change
	// requests already handed out. Every set, merge and clear method in this builder keeps the
	// same order: copy first, then write.
	copyOnWrite();
	// Under protobuf merge rules, a merge folds the fields of value into the sub-message already
	// held here, while the set methods replace that sub-message outright.
	instance.mergeGetCoinSupplyRequest(value);
	// Returning this lets calls chain, e.g.
	// builder.setPingRequest(p).clearGetMetricsRequest().build().
	return this;
      }
      /**
       * <code>.raldelor.GetCoinSupplyRequestMessage getCoinSupplyRequest</code>
       */
      public Builder clearGetCoinSupplyRequest() {  copyOnWrite();
	// Clearing is also a write. The copyOnWrite() call on the signature line is what stops a clear
	// from reaching a request built earlier.
	instance.clearGetCoinSupplyRequest();
	return this;
      }

      /**
       * <code>.raldelor.PingRequestMessage pingRequest</code>
       */
      @Override
      public boolean hasPingRequest() {
	// Reads go straight to instance without copyOnWrite(), because they change nothing. They
	// report the builder's current state, including edits made since the last build().
	return instance.hasPingRequest();
      }
      /**
       * <code>.raldelor.PingRequestMessage pingRequest</code>
       */
      @Override
      public Rpc.PingRequestMessage getPingRequest() {
	// Whatever this returns comes from instance as it stands now, so a later set or clear on this
	// builder can change what the next call returns.
	return instance.getPingRequest();
      }
      /**
       * <code>.raldelor.PingRequestMessage pingRequest</code>
       */
      public Builder setPingRequest(Rpc.PingRequestMessage value) {
	copyOnWrite();
	// value is passed to instance as given. Any null check happens there, not in this builder.
	instance.setPingRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.PingRequestMessage pingRequest</code>
       */
      public Builder setPingRequest(
	  Rpc.PingRequestMessage.Builder builderForValue) {
	// The sub-builder is built exactly once, here, and the copy comes first so the new value only
	// lands in this builder's own instance.
	copyOnWrite();
	// The field holds a snapshot of builderForValue at this moment. Later edits to builderForValue
	// do not appear in this request unless the setter is called again.
	instance.setPingRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.raldelor.PingRequestMessage pingRequest</code>
       */
      public Builder mergePingRequest(Rpc.PingRequestMessage value) {
	copyOnWrite();
	// Under protobuf merge rules, when no ping request is held yet, this ends with the same field
	// value as setPingRequest(value).
	instance.mergePingRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.PingRequestMessage pingRequest</code>
       */
      public Builder clearPingRequest() {  copyOnWrite();
	// After this, hasPingRequest() on this builder reports the field as unset, while requests
	// built before this call keep their ping request.
	instance.clearPingRequest();
	return this;
      }

      /**
       * <code>.raldelor.GetMetricsRequestMessage getMetricsRequest</code>
       */
      @Override
      public boolean hasGetMetricsRequest() {
	// This and the other has/get pairs implement KaspadRequestOrBuilder. Code holding only that
	// interface can therefore read a builder's unfinished state the same way it reads a built
	// request.
	return instance.hasGetMetricsRequest();
      }
      /**
       * <code>.raldelor.GetMetricsRequestMessage getMetricsRequest</code>
       */
      @Override
      public Rpc.GetMetricsRequestMessage getGetMetricsRequest() {
	return instance.getGetMetricsRequest();
      }
      /**
       * <code>.raldelor.GetMetricsRequestMessage getMetricsRequest</code>
       */
      public Builder setGetMetricsRequest(Rpc.GetMetricsRequestMessage value) {
	// Same copy-before-write order as the setters above. It matters just as much here, because a
	// set replaces the whole sub-message held in instance.
	copyOnWrite();
	instance.setGetMetricsRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetMetricsRequestMessage getMetricsRequest</code>
       */
      public Builder setGetMetricsRequest(
	  Rpc.GetMetricsRequestMessage.Builder builderForValue) {
	copyOnWrite();
	// As with the ping request, this stores what builderForValue.build() returned at this moment,
	// not a live link to the sub-builder.
	instance.setGetMetricsRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.raldelor.GetMetricsRequestMessage getMetricsRequest</code>
       */
      public Builder mergeGetMetricsRequest(Rpc.GetMetricsRequestMessage value) {
	copyOnWrite();
	instance.mergeGetMetricsRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetMetricsRequestMessage getMetricsRequest</code>
       */
      public Builder clearGetMetricsRequest() {  copyOnWrite();
	instance.clearGetMetricsRequest();
	return this;
      }

      /**
       * <code>.raldelor.GetServerInfoRequestMessage getServerInfoRequest</code>
       */
      @Override
      public boolean hasGetServerInfoRequest() {
	return instance.hasGetServerInfoRequest();
      }
      /**
       * <code>.raldelor.GetServerInfoRequestMessage getServerInfoRequest</code>
       */
      @Override
      public Rpc.GetServerInfoRequestMessage getGetServerInfoRequest() {
	return instance.getGetServerInfoRequest();
      }
      /**
       * <code>.raldelor.GetServerInfoRequestMessage getServerInfoRequest</code>
       */
      public Builder setGetServerInfoRequest(Rpc.GetServerInfoRequestMessage value) {
	// Setting one field goes through instance only. Whether other fields change as a result is
	// decided there, not in this builder.
	copyOnWrite();
	instance.setGetServerInfoRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetServerInfoRequestMessage getServerInfoRequest</code>
       */
      public Builder setGetServerInfoRequest(
	  Rpc.GetServerInfoRequestMessage.Builder builderForValue) {
	copyOnWrite();
	instance.setGetServerInfoRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.raldelor.GetServerInfoRequestMessage getServerInfoRequest</code>
       */
      public Builder mergeGetServerInfoRequest(Rpc.GetServerInfoRequestMessage value) {
	copyOnWrite();
	instance.mergeGetServerInfoRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetServerInfoRequestMessage getServerInfoRequest</code>
       */
      public Builder clearGetServerInfoRequest() {  copyOnWrite();
	instance.clearGetServerInfoRequest();
	return this;
      }

      /**
       * <code>.raldelor.GetSyncStatusRequestMessage getSyncStatusRequest</code>
       */
      @Override
      public boolean hasGetSyncStatusRequest() {
	return instance.hasGetSyncStatusRequest();
      }
      /**
       * <code>.raldelor.GetSyncStatusRequestMessage getSyncStatusRequest</code>
       */
      @Override
      public Rpc.GetSyncStatusRequestMessage getGetSyncStatusRequest() {
	return instance.getGetSyncStatusRequest();
      }
      /**
       * <code>.raldelor.GetSyncStatusRequestMessage getSyncStatusRequest</code>
       */
      public Builder setGetSyncStatusRequest(Rpc.GetSyncStatusRequestMessage value) {
	copyOnWrite();
	instance.setGetSyncStatusRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetSyncStatusRequestMessage getSyncStatusRequest</code>
       */
      public Builder setGetSyncStatusRequest(
	  Rpc.GetSyncStatusRequestMessage.Builder builderForValue) {
	// The sub-builder overload differs from the plain one only in calling build() first, so both
	// leave the field in the same state for the same contents.
	copyOnWrite();
	instance.setGetSyncStatusRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.raldelor.GetSyncStatusRequestMessage getSyncStatusRequest</code>
       */
      public Builder mergeGetSyncStatusRequest(Rpc.GetSyncStatusRequestMessage value) {
	copyOnWrite();
	instance.mergeGetSyncStatusRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetSyncStatusRequestMessage getSyncStatusRequest</code>
       */
      public Builder clearGetSyncStatusRequest() {  copyOnWrite();
	instance.clearGetSyncStatusRequest();
	return this;
      }

      /**
       * <code>.raldelor.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest</code>
       */
      @Override
      public boolean hasGetDaaScoreTimestampEstimateRequest() {
	return instance.hasGetDaaScoreTimestampEstimateRequest();
      }
      /**
       * <code>.raldelor.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest</code>
       */
      @Override
      public Rpc.GetDaaScoreTimestampEstimateRequestMessage getGetDaaScoreTimestampEstimateRequest() {
	return instance.getGetDaaScoreTimestampEstimateRequest();
      }
      /**
       * <code>.raldelor.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest</code>
       */
      public Builder setGetDaaScoreTimestampEstimateRequest(Rpc.GetDaaScoreTimestampEstimateRequestMessage value) {
	copyOnWrite();
	instance.setGetDaaScoreTimestampEstimateRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest</code>
       */
      public Builder setGetDaaScoreTimestampEstimateRequest(
	  Rpc.GetDaaScoreTimestampEstimateRequestMessage.Builder builderForValue) {
	copyOnWrite();
	instance.setGetDaaScoreTimestampEstimateRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.raldelor.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest</code>
       */
      public Builder mergeGetDaaScoreTimestampEstimateRequest(Rpc.GetDaaScoreTimestampEstimateRequestMessage value) {
	// A merge never removes data already held in this field; it only adds to or overwrites it per
	// protobuf merge rules. Use clear first for a clean replacement through merge.
	copyOnWrite();
	instance.mergeGetDaaScoreTimestampEstimateRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest</code>
       */
      public Builder clearGetDaaScoreTimestampEstimateRequest() {  copyOnWrite();
	instance.clearGetDaaScoreTimestampEstimateRequest();
	return this;
      }

      /**
       * <code>.raldelor.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest</code>
       */
      @Override
      public boolean hasSubmitTransactionReplacementRequest() {
	return instance.hasSubmitTransactionReplacementRequest();
      }
      /**
       * <code>.raldelor.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest</code>
       */
      @Override
      public Rpc.SubmitTransactionReplacementRequestMessage getSubmitTransactionReplacementRequest() {
	return instance.getSubmitTransactionReplacementRequest();
      }
      /**
       * <code>.raldelor.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest</code>
       */
      public Builder setSubmitTransactionReplacementRequest(Rpc.SubmitTransactionReplacementRequestMessage value) {
	copyOnWrite();
	instance.setSubmitTransactionReplacementRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest</code>
       */
      public Builder setSubmitTransactionReplacementRequest(
	  Rpc.SubmitTransactionReplacementRequestMessage.Builder builderForValue) {
	// Calling build() on builderForValue does not reset that sub-builder, so it can be reused to
	// fill other requests.
	copyOnWrite();
	instance.setSubmitTransactionReplacementRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.raldelor.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest</code>
       */
      public Builder mergeSubmitTransactionReplacementRequest(Rpc.SubmitTransactionReplacementRequestMessage value) {
	copyOnWrite();
	instance.mergeSubmitTransactionReplacementRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest</code>
       */
      public Builder clearSubmitTransactionReplacementRequest() {  copyOnWrite();
	instance.clearSubmitTransactionReplacementRequest();
	return this;
      }

      /**
       * <code>.raldelor.GetConnectionsRequestMessage getConnectionsRequest</code>
       */
      @Override
      public boolean hasGetConnectionsRequest() {
	return instance.hasGetConnectionsRequest();
      }
      /**
       * <code>.raldelor.GetConnectionsRequestMessage getConnectionsRequest</code>
       */
      @Override
      public Rpc.GetConnectionsRequestMessage getGetConnectionsRequest() {
	return instance.getGetConnectionsRequest();
      }
      /**
       * <code>.raldelor.GetConnectionsRequestMessage getConnectionsRequest</code>
       */
      public Builder setGetConnectionsRequest(Rpc.GetConnectionsRequestMessage value) {
	copyOnWrite();
	instance.setGetConnectionsRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetConnectionsRequestMessage getConnectionsRequest</code>
       */
      public Builder setGetConnectionsRequest(
	  Rpc.GetConnectionsRequestMessage.Builder builderForValue) {
	// Chained calls run in order. A set followed by a clear of the same field leaves it unset; a
	// clear followed by a set leaves it holding the new value.
	copyOnWrite();
	instance.setGetConnectionsRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.raldelor.GetConnectionsRequestMessage getConnectionsRequest</code>
       */
      public Builder mergeGetConnectionsRequest(Rpc.GetConnectionsRequestMessage value) {
	copyOnWrite();
	instance.mergeGetConnectionsRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetConnectionsRequestMessage getConnectionsRequest</code>
       */
      public Builder clearGetConnectionsRequest() {  copyOnWrite();
	instance.clearGetConnectionsRequest();
	return this;
      }

      /**
       * <code>.raldelor.GetSystemInfoRequestMessage getSystemInfoRequest</code>
       */
      @Override
      public boolean hasGetSystemInfoRequest() {
	return instance.hasGetSystemInfoRequest();
      }
      /**
       * <code>.raldelor.GetSystemInfoRequestMessage getSystemInfoRequest</code>
       */
      @Override
      public Rpc.GetSystemInfoRequestMessage getGetSystemInfoRequest() {
	return instance.getGetSystemInfoRequest();
      }
      /**
       * <code>.raldelor.GetSystemInfoRequestMessage getSystemInfoRequest</code>
       */
      public Builder setGetSystemInfoRequest(Rpc.GetSystemInfoRequestMessage value) {
	copyOnWrite();
	instance.setGetSystemInfoRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetSystemInfoRequestMessage getSystemInfoRequest</code>
       */
      public Builder setGetSystemInfoRequest(
	  Rpc.GetSystemInfoRequestMessage.Builder builderForValue) {
	// Each call here may copy instance once if it is still shared. Later calls in the same chain
	// write to that copy until the next build().
	copyOnWrite();
	instance.setGetSystemInfoRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.raldelor.GetSystemInfoRequestMessage getSystemInfoRequest</code>
       */
      public Builder mergeGetSystemInfoRequest(Rpc.GetSystemInfoRequestMessage value) {
	copyOnWrite();
	instance.mergeGetSystemInfoRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetSystemInfoRequestMessage getSystemInfoRequest</code>
       */
      public Builder clearGetSystemInfoRequest() {  copyOnWrite();
	instance.clearGetSystemInfoRequest();
	return this;
      }

      /**
       * <code>.raldelor.GetFeeEstimateRequestMessage getFeeEstimateRequest</code>
       */
      @Override
      public boolean hasGetFeeEstimateRequest() {
	return instance.hasGetFeeEstimateRequest();
      }
      /**
       * <code>.raldelor.GetFeeEstimateRequestMessage getFeeEstimateRequest</code>
       */
      @Override
      public Rpc.GetFeeEstimateRequestMessage getGetFeeEstimateRequest() {
	return instance.getGetFeeEstimateRequest();
      }
      /**
       * <code>.raldelor.GetFeeEstimateRequestMessage getFeeEstimateRequest</code>
       */
      public Builder setGetFeeEstimateRequest(Rpc.GetFeeEstimateRequestMessage value) {
	// Nothing in this builder checks the contents of value. Any validation of a fee estimate
	// request belongs elsewhere.
	copyOnWrite();
	instance.setGetFeeEstimateRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetFeeEstimateRequestMessage getFeeEstimateRequest</code>
       */
      public Builder setGetFeeEstimateRequest(
	  Rpc.GetFeeEstimateRequestMessage.Builder builderForValue) {
	copyOnWrite();
	instance.setGetFeeEstimateRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.raldelor.GetFeeEstimateRequestMessage getFeeEstimateRequest</code>
       */
      public Builder mergeGetFeeEstimateRequest(Rpc.GetFeeEstimateRequestMessage value) {
	copyOnWrite();
	instance.mergeGetFeeEstimateRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetFeeEstimateRequestMessage getFeeEstimateRequest</code>
       */
      public Builder clearGetFeeEstimateRequest() {  copyOnWrite();
	instance.clearGetFeeEstimateRequest();
	return this;
      }

      /**
       * <code>.raldelor.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest</code>
       */
      @Override
      public boolean hasGetFeeEstimateExperimentalRequest() {
	return instance.hasGetFeeEstimateExperimentalRequest();
      }
      /**
       * <code>.raldelor.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest</code>
       */
      @Override
      public Rpc.GetFeeEstimateExperimentalRequestMessage getGetFeeEstimateExperimentalRequest() {
	return instance.getGetFeeEstimateExperimentalRequest();
      }
      /**
       * <code>.raldelor.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest</code>
       */
      public Builder setGetFeeEstimateExperimentalRequest(Rpc.GetFeeEstimateExperimentalRequestMessage value) {
	copyOnWrite();
	instance.setGetFeeEstimateExperimentalRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest</code>
       */
      public Builder setGetFeeEstimateExperimentalRequest(
	  Rpc.GetFeeEstimateExperimentalRequestMessage.Builder builderForValue) {
	copyOnWrite();
	instance.setGetFeeEstimateExperimentalRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.raldelor.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest</code>
       */
      public Builder mergeGetFeeEstimateExperimentalRequest(Rpc.GetFeeEstimateExperimentalRequestMessage value) {
	copyOnWrite();
	instance.mergeGetFeeEstimateExperimentalRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest</code>
       */
      public Builder clearGetFeeEstimateExperimentalRequest() {  copyOnWrite();
	instance.clearGetFeeEstimateExperimentalRequest();
	return this;
      }

      /**
       * <code>.raldelor.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest</code>
       */
      @Override
      public boolean hasGetCurrentBlockColorRequest() {
	return instance.hasGetCurrentBlockColorRequest();
      }
      /**
       * <code>.raldelor.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest</code>
       */
      @Override
      public Rpc.GetCurrentBlockColorRequestMessage getGetCurrentBlockColorRequest() {
	return instance.getGetCurrentBlockColorRequest();
      }
      /**
       * <code>.raldelor.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest</code>
       */
      public Builder setGetCurrentBlockColorRequest(Rpc.GetCurrentBlockColorRequestMessage value) {
	copyOnWrite();
	instance.setGetCurrentBlockColorRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest</code>
       */
      public Builder setGetCurrentBlockColorRequest(
	  Rpc.GetCurrentBlockColorRequestMessage.Builder builderForValue) {
	copyOnWrite();
	instance.setGetCurrentBlockColorRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.raldelor.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest</code>
       */
      public Builder mergeGetCurrentBlockColorRequest(Rpc.GetCurrentBlockColorRequestMessage value) {
	copyOnWrite();
	instance.mergeGetCurrentBlockColorRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest</code>
       */
      public Builder clearGetCurrentBlockColorRequest() {  copyOnWrite();
	instance.clearGetCurrentBlockColorRequest();
	return this;
      }

      /**
       * <code>.raldelor.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest</code>
       */
      @Override
      public boolean hasGetUtxoReturnAddressRequest() {
	return instance.hasGetUtxoReturnAddressRequest();
      }
      /**
       * <code>.raldelor.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest</code>
       */
      @Override
      public Rpc.GetUtxoReturnAddressRequestMessage getGetUtxoReturnAddressRequest() {
	return instance.getGetUtxoReturnAddressRequest();
      }
      /**
       * <code>.raldelor.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest</code>
       */
      public Builder setGetUtxoReturnAddressRequest(Rpc.GetUtxoReturnAddressRequestMessage value) {
	copyOnWrite();
	instance.setGetUtxoReturnAddressRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest</code>
       */
      public Builder setGetUtxoReturnAddressRequest(
	  Rpc.GetUtxoReturnAddressRequestMessage.Builder builderForValue) {
	copyOnWrite();
	instance.setGetUtxoReturnAddressRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.raldelor.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest</code>
       */
      public Builder mergeGetUtxoReturnAddressRequest(Rpc.GetUtxoReturnAddressRequestMessage value) {
	copyOnWrite();
	instance.mergeGetUtxoReturnAddressRequest(value);
	return this;
      }
      /**
       * <code>.raldelor.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest</code>
       */
      public Builder clearGetUtxoReturnAddressRequest() {  copyOnWrite();
	instance.clearGetUtxoReturnAddressRequest();
	return this;
      }

      /**
       * <code>.raldelor.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request</code>
       */
      @Override
      public boolean hasGetVirtualChainFromBlockV2Request() {
	return instance.hasGetVirtualChainFromBlockV2Request();
      }
      /**
       * <code>.raldelor.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request</code>
       */
      @Override
      public Rpc.GetVirtualChainFromBlockV2RequestMessage getGetVirtualChainFromBlockV2Request() {
	return instance.getGetVirtualChainFromBlockV2Request();
      }
      /**
       * <code>.raldelor.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request</code>
       */
      public Builder setGetVirtualChainFromBlockV2Request(Rpc.GetVirtualChainFromBlockV2RequestMessage value) {
	copyOnWrite();
	instance.setGetVirtualChainFromBlockV2Request(value);
	return this;
      }
      /**
       * <code>.raldelor.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request</code>
       */
      public Builder setGetVirtualChainFromBlockV2Request(
	  Rpc.GetVirtualChainFromBlockV2RequestMessage.Builder builderForValue) {
	// The field and type names carry V2, and the methods for it are named to match. A renamed
	// field would need every one of these delegating methods renamed together with the instance
	// methods they call.
	copyOnWrite();
	instance.setGetVirtualChainFromBlockV2Request(builderForValue.build());
	return this;
      }
      /**
       * <code>.raldelor.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request</code>
       */
      public Builder mergeGetVirtualChainFromBlockV2Request(Rpc.GetVirtualChainFromBlockV2RequestMessage value) {
	copyOnWrite();
	instance.mergeGetVirtualChainFromBlockV2Request(value);
	return this;
      }
      /**
       * <code>.raldelor.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request</code>
       */
      public Builder clearGetVirtualChainFromBlockV2Request() {  copyOnWrite();
	// Like the other clear methods, this leaves the rest of the builder as it is, and the builder
	// stays usable for further edits and more build() calls.
	instance.clearGetVirtualChainFromBlockV2Request();
	return this;
      }

      // @@protoc_insertion_point(builder_scope:raldelor.KaspadRequest)
    }

  }
}
