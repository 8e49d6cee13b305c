package raldelor;
import com.google.protobuf.GeneratedMessageLite;

// Builder methods that get, set, merge and clear the request variants of a KaspadRequest message.
public final class Messages {
  /**
   * Lite message type whose builder below changes a private instance copied on write. The builder
   * never edits a message already handed out by build().
   */
  public  static final class KaspadRequest extends
      com.google.protobuf.GeneratedMessageLite<
          KaspadRequest, KaspadRequest.Builder> implements
      KaspadRequestOrBuilder {

    /**
     * Each mutator runs copyOnWrite() before changing instance, so messages returned by an earlier
     * build() keep their contents. Each mutator returns this so calls can be chained.
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<
            KaspadRequest, KaspadRequest.Builder> implements
        KaspadRequestOrBuilder {

      /**
       * Merges value into whatever this field already holds, rather than replacing it.
       */
      public Builder mergeGetPeerAddressesRequest(Rpc.GetPeerAddressesRequestMessage value) {
        // Must run before the instance call: if it is dropped, the merge would also show up in
        // every message this builder has already built.
        copyOnWrite();
        instance.mergeGetPeerAddressesRequest(value);
        return this;
      }
      /**
       * Clearing still changes the instance, so it also copies first; a message built earlier
       * keeps the field.
       */
      public Builder clearGetPeerAddressesRequest() {  copyOnWrite();
        instance.clearGetPeerAddressesRequest();
        return this;
      }

      /**
       * Reads go straight to instance without copying. Calling has/get after build() costs no copy
       * and sees the same data as the built message.
       */
      @java.lang.Override
      public boolean hasGetSinkRequest() {
        return instance.hasGetSinkRequest();
      }
      /**
       * Delegates to instance unchanged, including what instance returns when the field is unset.
       */
      @java.lang.Override
      public Rpc.GetSinkRequestMessage getGetSinkRequest() {
        return instance.getGetSinkRequest();
      }
      /**
       * Replaces the field with value as given. Use merge to combine with an existing value
       * instead.
       */
      public Builder setGetSinkRequest(Rpc.GetSinkRequestMessage value) {
        copyOnWrite();
        instance.setGetSinkRequest(value);
        return this;
        }
      /**
       * Takes a snapshot of builderForValue at call time. Edits made to that builder afterwards do
       * not reach this request.
       */
      public Builder setGetSinkRequest(
          Rpc.GetSinkRequestMessage.Builder builderForValue) {
        // Runs before builderForValue.build(). If that build throws, this builder has already made
        // its copy, but its contents are unchanged.
        copyOnWrite();
        instance.setGetSinkRequest(builderForValue.build());
        return this;
      }
      /**
       * Same copy-then-delegate order as the other mutators. Only the instance call differs from
       * set.
       */
      public Builder mergeGetSinkRequest(Rpc.GetSinkRequestMessage value) {
        copyOnWrite();
        instance.mergeGetSinkRequest(value);
        return this;
      }
      /**
       * Also copies before clearing, so earlier built messages are not affected.
       */
      public Builder clearGetSinkRequest() {  copyOnWrite();
        instance.clearGetSinkRequest();
        return this;
      }

      /**
       * Read-only, like the other has/get pairs: no copy is made.
       */
      @java.lang.Override
      public boolean hasGetMempoolEntryRequest() {
        return instance.hasGetMempoolEntryRequest();
      }
      @java.lang.Override
      public Rpc.GetMempoolEntryRequestMessage getGetMempoolEntryRequest() {
        return instance.getGetMempoolEntryRequest();
      }
      public Builder setGetMempoolEntryRequest(Rpc.GetMempoolEntryRequestMessage value) {
        copyOnWrite();
        instance.setGetMempoolEntryRequest(value);
        return this;
        }
      /**
       * Builder overload: the value is fixed by build() here, not when this request is built.
       */
      public Builder setGetMempoolEntryRequest(
          Rpc.GetMempoolEntryRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetMempoolEntryRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetMempoolEntryRequest(Rpc.GetMempoolEntryRequestMessage value) {
        copyOnWrite();
        instance.mergeGetMempoolEntryRequest(value);
        return this;
      }
      public Builder clearGetMempoolEntryRequest() {  copyOnWrite();
        instance.clearGetMempoolEntryRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetConnectedPeerInfoRequest() {
        return instance.hasGetConnectedPeerInfoRequest();
      }
      @java.lang.Override
      public Rpc.GetConnectedPeerInfoRequestMessage getGetConnectedPeerInfoRequest() {
        return instance.getGetConnectedPeerInfoRequest();
      }
      /**
       * Plain setter: the given message is passed on to instance as is.
       */
      public Builder setGetConnectedPeerInfoRequest(Rpc.GetConnectedPeerInfoRequestMessage value) {
        copyOnWrite();
        instance.setGetConnectedPeerInfoRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time; later edits to it do not carry over.
       */
      public Builder setGetConnectedPeerInfoRequest(
          Rpc.GetConnectedPeerInfoRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetConnectedPeerInfoRequest(builderForValue.build());
        return this;
      }
      /**
       * Merges into the current value instead of replacing it.
       */
      public Builder mergeGetConnectedPeerInfoRequest(Rpc.GetConnectedPeerInfoRequestMessage value) {
        copyOnWrite();
        instance.mergeGetConnectedPeerInfoRequest(value);
        return this;
      }
      /**
       * Copies first, so a message built earlier keeps this field.
       */
      public Builder clearGetConnectedPeerInfoRequest() {  copyOnWrite();
        instance.clearGetConnectedPeerInfoRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasAddPeerRequest() {
        return instance.hasAddPeerRequest();
      }
      @java.lang.Override
      public Rpc.AddPeerRequestMessage getAddPeerRequest() {
        return instance.getAddPeerRequest();
      }
      /**
       * Same copy-then-delegate pattern as every other setter in this builder.
       */
      public Builder setAddPeerRequest(Rpc.AddPeerRequestMessage value) {
        copyOnWrite();
        instance.setAddPeerRequest(value);
        return this;
        }
      /**
       * Passes builderForValue.build(), so only the state at this moment is stored.
       */
      public Builder setAddPeerRequest(
          Rpc.AddPeerRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setAddPeerRequest(builderForValue.build());
        return this;
      }
      public Builder mergeAddPeerRequest(Rpc.AddPeerRequestMessage value) {
        copyOnWrite();
        instance.mergeAddPeerRequest(value);
        return this;
      }
      public Builder clearAddPeerRequest() {  copyOnWrite();
        instance.clearAddPeerRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasSubmitTransactionRequest() {
        return instance.hasSubmitTransactionRequest();
      }
      @java.lang.Override
      public Rpc.SubmitTransactionRequestMessage getSubmitTransactionRequest() {
        return instance.getSubmitTransactionRequest();
      }
      /**
       * Copies before delegating; leaving the copy out would change previously built messages too.
       */
      public Builder setSubmitTransactionRequest(Rpc.SubmitTransactionRequestMessage value) {
        copyOnWrite();
        instance.setSubmitTransactionRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time.
       */
      public Builder setSubmitTransactionRequest(
          Rpc.SubmitTransactionRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setSubmitTransactionRequest(builderForValue.build());
        return this;
      }
      public Builder mergeSubmitTransactionRequest(Rpc.SubmitTransactionRequestMessage value) {
        copyOnWrite();
        instance.mergeSubmitTransactionRequest(value);
        return this;
      }
      public Builder clearSubmitTransactionRequest() {  copyOnWrite();
        instance.clearSubmitTransactionRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasNotifyVirtualChainChangedRequest() {
        return instance.hasNotifyVirtualChainChangedRequest();
      }
      @java.lang.Override
      public Rpc.NotifyVirtualChainChangedRequestMessage getNotifyVirtualChainChangedRequest() {
        return instance.getNotifyVirtualChainChangedRequest();
      }
      /**
       * Copies before delegating, as all mutators here do.
       */
      public Builder setNotifyVirtualChainChangedRequest(Rpc.NotifyVirtualChainChangedRequestMessage value) {
        copyOnWrite();
        instance.setNotifyVirtualChainChangedRequest(value);
        return this;
        }
      /**
       * Later edits to builderForValue are not seen; build() fixes the value now.
       */
      public Builder setNotifyVirtualChainChangedRequest(
          Rpc.NotifyVirtualChainChangedRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setNotifyVirtualChainChangedRequest(builderForValue.build());
        return this;
      }
      public Builder mergeNotifyVirtualChainChangedRequest(Rpc.NotifyVirtualChainChangedRequestMessage value) {
        copyOnWrite();
        instance.mergeNotifyVirtualChainChangedRequest(value);
        return this;
      }
      public Builder clearNotifyVirtualChainChangedRequest() {  copyOnWrite();
        instance.clearNotifyVirtualChainChangedRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetBlockRequest() {
        return instance.hasGetBlockRequest();
      }
      @java.lang.Override
      public Rpc.GetBlockRequestMessage getGetBlockRequest() {
        return instance.getGetBlockRequest();
      }
      public Builder setGetBlockRequest(Rpc.GetBlockRequestMessage value) {
        copyOnWrite();
        instance.setGetBlockRequest(value);
        return this;
        }
      /**
       * build() is called after copyOnWrite(). A failing build leaves this request's contents
       * unchanged.
       */
      public Builder setGetBlockRequest(
          Rpc.GetBlockRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetBlockRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetBlockRequest(Rpc.GetBlockRequestMessage value) {
        copyOnWrite();
        instance.mergeGetBlockRequest(value);
        return this;
      }
      public Builder clearGetBlockRequest() {  copyOnWrite();
        instance.clearGetBlockRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetSubnetworkRequest() {
        return instance.hasGetSubnetworkRequest();
      }
      @java.lang.Override
      public Rpc.GetSubnetworkRequestMessage getGetSubnetworkRequest() {
        return instance.getGetSubnetworkRequest();
      }
      public Builder setGetSubnetworkRequest(Rpc.GetSubnetworkRequestMessage value) {
        copyOnWrite();
        instance.setGetSubnetworkRequest(value);
        return this;
        }
      /**
       * The builder overload stores the result of build(), not the builder itself.
       */
      public Builder setGetSubnetworkRequest(
          Rpc.GetSubnetworkRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetSubnetworkRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetSubnetworkRequest(Rpc.GetSubnetworkRequestMessage value) {
        copyOnWrite();
        instance.mergeGetSubnetworkRequest(value);
        return this;
      }
      public Builder clearGetSubnetworkRequest() {  copyOnWrite();
        instance.clearGetSubnetworkRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetVirtualChainFromBlockRequest() {
        return instance.hasGetVirtualChainFromBlockRequest();
      }
      @java.lang.Override
      public Rpc.GetVirtualChainFromBlockRequestMessage getGetVirtualChainFromBlockRequest() {
        return instance.getGetVirtualChainFromBlockRequest();
      }
      public Builder setGetVirtualChainFromBlockRequest(Rpc.GetVirtualChainFromBlockRequestMessage value) {
        copyOnWrite();
        instance.setGetVirtualChainFromBlockRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue; later edits to it do not reach this request.
       */
      public Builder setGetVirtualChainFromBlockRequest(
          Rpc.GetVirtualChainFromBlockRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetVirtualChainFromBlockRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetVirtualChainFromBlockRequest(Rpc.GetVirtualChainFromBlockRequestMessage value) {
        copyOnWrite();
        instance.mergeGetVirtualChainFromBlockRequest(value);
        return this;
      }
      public Builder clearGetVirtualChainFromBlockRequest() {  copyOnWrite();
        instance.clearGetVirtualChainFromBlockRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetBlocksRequest() {
        return instance.hasGetBlocksRequest();
      }
      @java.lang.Override
      public Rpc.GetBlocksRequestMessage getGetBlocksRequest() {
        return instance.getGetBlocksRequest();
      }
      public Builder setGetBlocksRequest(Rpc.GetBlocksRequestMessage value) {
        copyOnWrite();
        instance.setGetBlocksRequest(value);
        return this;
        }
      /**
       * The value is fixed at call time through build().
       */
      public Builder setGetBlocksRequest(
          Rpc.GetBlocksRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetBlocksRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetBlocksRequest(Rpc.GetBlocksRequestMessage value) {
        copyOnWrite();
        instance.mergeGetBlocksRequest(value);
        return this;
      }
      public Builder clearGetBlocksRequest() {  copyOnWrite();
        instance.clearGetBlocksRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetBlockCountRequest() {
        return instance.hasGetBlockCountRequest();
      }
      @java.lang.Override
      public Rpc.GetBlockCountRequestMessage getGetBlockCountRequest() {
        return instance.getGetBlockCountRequest();
      }
      public Builder setGetBlockCountRequest(Rpc.GetBlockCountRequestMessage value) {
        copyOnWrite();
        instance.setGetBlockCountRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time.
       */
      public Builder setGetBlockCountRequest(
          Rpc.GetBlockCountRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetBlockCountRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetBlockCountRequest(Rpc.GetBlockCountRequestMessage value) {
        copyOnWrite();
        instance.mergeGetBlockCountRequest(value);
        return this;
      }
      public Builder clearGetBlockCountRequest() {  copyOnWrite();
        instance.clearGetBlockCountRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetBlockDagInfoRequest() {
        return instance.hasGetBlockDagInfoRequest();
      }
      @java.lang.Override
      public Rpc.GetBlockDagInfoRequestMessage getGetBlockDagInfoRequest() {
        return instance.getGetBlockDagInfoRequest();
      }
      public Builder setGetBlockDagInfoRequest(Rpc.GetBlockDagInfoRequestMessage value) {
        copyOnWrite();
        instance.setGetBlockDagInfoRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time.
       */
      public Builder setGetBlockDagInfoRequest(
          Rpc.GetBlockDagInfoRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetBlockDagInfoRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetBlockDagInfoRequest(Rpc.GetBlockDagInfoRequestMessage value) {
        copyOnWrite();
        instance.mergeGetBlockDagInfoRequest(value);
        return this;
      }
      public Builder clearGetBlockDagInfoRequest() {  copyOnWrite();
        instance.clearGetBlockDagInfoRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasResolveFinalityConflictRequest() {
        return instance.hasResolveFinalityConflictRequest();
      }
      @java.lang.Override
      public Rpc.ResolveFinalityConflictRequestMessage getResolveFinalityConflictRequest() {
        return instance.getResolveFinalityConflictRequest();
      }
      public Builder setResolveFinalityConflictRequest(Rpc.ResolveFinalityConflictRequestMessage value) {
        copyOnWrite();
        instance.setResolveFinalityConflictRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time.
       */
      public Builder setResolveFinalityConflictRequest(
          Rpc.ResolveFinalityConflictRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setResolveFinalityConflictRequest(builderForValue.build());
        return this;
      }
      public Builder mergeResolveFinalityConflictRequest(Rpc.ResolveFinalityConflictRequestMessage value) {
        copyOnWrite();
        instance.mergeResolveFinalityConflictRequest(value);
        return this;
      }
      public Builder clearResolveFinalityConflictRequest() {  copyOnWrite();
        instance.clearResolveFinalityConflictRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasNotifyFinalityConflictRequest() {
        return instance.hasNotifyFinalityConflictRequest();
      }
      @java.lang.Override
      public Rpc.NotifyFinalityConflictRequestMessage getNotifyFinalityConflictRequest() {
        return instance.getNotifyFinalityConflictRequest();
      }
      public Builder setNotifyFinalityConflictRequest(Rpc.NotifyFinalityConflictRequestMessage value) {
        copyOnWrite();
        instance.setNotifyFinalityConflictRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time.
       */
      public Builder setNotifyFinalityConflictRequest(
          Rpc.NotifyFinalityConflictRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setNotifyFinalityConflictRequest(builderForValue.build());
        return this;
      }
      public Builder mergeNotifyFinalityConflictRequest(Rpc.NotifyFinalityConflictRequestMessage value) {
        copyOnWrite();
        instance.mergeNotifyFinalityConflictRequest(value);
        return this;
      }
      public Builder clearNotifyFinalityConflictRequest() {  copyOnWrite();
        instance.clearNotifyFinalityConflictRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetMempoolEntriesRequest() {
        return instance.hasGetMempoolEntriesRequest();
      }
      @java.lang.Override
      public Rpc.GetMempoolEntriesRequestMessage getGetMempoolEntriesRequest() {
        return instance.getGetMempoolEntriesRequest();
      }
      public Builder setGetMempoolEntriesRequest(Rpc.GetMempoolEntriesRequestMessage value) {
        copyOnWrite();
        instance.setGetMempoolEntriesRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time.
       */
      public Builder setGetMempoolEntriesRequest(
          Rpc.GetMempoolEntriesRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetMempoolEntriesRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetMempoolEntriesRequest(Rpc.GetMempoolEntriesRequestMessage value) {
        copyOnWrite();
        instance.mergeGetMempoolEntriesRequest(value);
        return this;
      }
      public Builder clearGetMempoolEntriesRequest() {  copyOnWrite();
        instance.clearGetMempoolEntriesRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasShutdownRequest() {
        return instance.hasShutdownRequest();
      }
      @java.lang.Override
      public Rpc.ShutdownRequestMessage getShutdownRequest() {
        return instance.getShutdownRequest();
      }
      public Builder setShutdownRequest(Rpc.ShutdownRequestMessage value) {
        copyOnWrite();
        instance.setShutdownRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time.
       */
      public Builder setShutdownRequest(
          Rpc.ShutdownRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setShutdownRequest(builderForValue.build());
        return this;
      }
      public Builder mergeShutdownRequest(Rpc.ShutdownRequestMessage value) {
        copyOnWrite();
        instance.mergeShutdownRequest(value);
        return this;
      }
      public Builder clearShutdownRequest() {  copyOnWrite();
        instance.clearShutdownRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetHeadersRequest() {
        return instance.hasGetHeadersRequest();
      }
      @java.lang.Override
      public Rpc.GetHeadersRequestMessage getGetHeadersRequest() {
        return instance.getGetHeadersRequest();
      }
      public Builder setGetHeadersRequest(Rpc.GetHeadersRequestMessage value) {
        copyOnWrite();
        instance.setGetHeadersRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time.
       */
      public Builder setGetHeadersRequest(
          Rpc.GetHeadersRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetHeadersRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetHeadersRequest(Rpc.GetHeadersRequestMessage value) {
        copyOnWrite();
        instance.mergeGetHeadersRequest(value);
        return this;
      }
      public Builder clearGetHeadersRequest() {  copyOnWrite();
        instance.clearGetHeadersRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasNotifyUtxosChangedRequest() {
        return instance.hasNotifyUtxosChangedRequest();
      }
      @java.lang.Override
      public Rpc.NotifyUtxosChangedRequestMessage getNotifyUtxosChangedRequest() {
        return instance.getNotifyUtxosChangedRequest();
      }
      /**
       * Copies before delegating, so messages already built stay as they were.
       */
      public Builder setNotifyUtxosChangedRequest(Rpc.NotifyUtxosChangedRequestMessage value) {
        copyOnWrite();
        instance.setNotifyUtxosChangedRequest(value);
        return this;
        }
      /**
       * Stores builderForValue.build() from this moment; later edits to that builder are not seen.
       */
      public Builder setNotifyUtxosChangedRequest(
          Rpc.NotifyUtxosChangedRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setNotifyUtxosChangedRequest(builderForValue.build());
        return this;
      }
    }
  }
}
