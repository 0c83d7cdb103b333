/*
 * Defines the gRPC plumbing for one unary call, "Write", on the WriteInput service: a lazily built
 * method descriptor, three client stub styles and a server base class. The async, blocking and
 * future stubs and the server binding all get the same descriptor from getWriteMethod(), which is
 * built once under the class lock and cached in a volatile field. On the server side, bindService
 * registers a MethodHandlers tagged with METHODID_WRITE, whose switch routes each request to
 * write(). The descriptor suppliers let reflection-based tooling find the protobuf schema for the
 * service and its method by name.
 */
package io.brameza.helicon.rpc.inputApi;

public final class WriteInputGrpc {

  private WriteInputGrpc() {}

  /**
   * Joined with "/" and "Write" to form the full method name in both the annotation and the
   * descriptor, so it must match the proto package and service name or calls will not route.
   */
  public static final String SERVICE_NAME = "io.brameza.helicon.rpc.inputApi.WriteInput";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<WriteInputOuterClass.WriteInputRequest,
      WriteInputOuterClass.WriteInputResponse> getWriteMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Write",
      requestType = WriteInputOuterClass.WriteInputRequest.class,
      responseType = WriteInputOuterClass.WriteInputResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<WriteInputOuterClass.WriteInputRequest,
      WriteInputOuterClass.WriteInputResponse> getWriteMethod() {
    io.grpc.MethodDescriptor<WriteInputOuterClass.WriteInputRequest, WriteInputOuterClass.WriteInputResponse> getWriteMethod;
    // The first check runs without the lock; the field is volatile, so a thread that sees a
    // non-null value also sees a fully built descriptor.
    if ((getWriteMethod = WriteInputGrpc.getWriteMethod) == null) {
      synchronized (WriteInputGrpc.class) {
        // Checked again inside the lock because another thread may have built the descriptor while
        // this one waited, which keeps a single shared instance.
        if ((getWriteMethod = WriteInputGrpc.getWriteMethod) == null) {
          WriteInputGrpc.getWriteMethod = getWriteMethod =
              io.grpc.MethodDescriptor.<WriteInputOuterClass.WriteInputRequest, WriteInputOuterClass.WriteInputResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Write"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WriteInputOuterClass.WriteInputRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WriteInputOuterClass.WriteInputResponse.getDefaultInstance()))
              .setSchemaDescriptor(new WriteInputMethodDescriptorSupplier("Write"))
              .build();
        }
      }
    }
    // Returns the local copy rather than re-reading the volatile field.
    return getWriteMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static WriteInputStub newStub(io.grpc.Channel channel) {
    // gRPC calls this factory to create the first stub with default CallOptions; later option
    // changes go through build().
    io.grpc.stub.AbstractStub.StubFactory<WriteInputStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<WriteInputStub>() {
        @java.lang.Override
        public WriteInputStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new WriteInputStub(channel, callOptions);
        }
      };
    return WriteInputStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static WriteInputBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<WriteInputBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<WriteInputBlockingStub>() {
        @java.lang.Override
        public WriteInputBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new WriteInputBlockingStub(channel, callOptions);
        }
      };
    return WriteInputBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static WriteInputFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<WriteInputFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<WriteInputFutureStub>() {
        @java.lang.Override
        public WriteInputFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new WriteInputFutureStub(channel, callOptions);
        }
      };
    return WriteInputFutureStub.newStub(factory, channel);
  }

  /**
   * Servers subclass this and override write(); if write() is not overridden, each call is
   * answered with UNIMPLEMENTED.
   */
  public static abstract class WriteInputImplBase implements io.grpc.BindableService {

    public void write(WriteInputOuterClass.WriteInputRequest request,
        io.grpc.stub.StreamObserver<WriteInputOuterClass.WriteInputResponse> responseObserver) {
      // Sends the UNIMPLEMENTED status through the observer rather than throwing, so the client
      // still receives a proper reply.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getWriteMethod(), responseObserver);
    }

    /**
     * Final so that every subclass binds write() under the same descriptor and method id.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getWriteMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                WriteInputOuterClass.WriteInputRequest,
                WriteInputOuterClass.WriteInputResponse>(
                  this, METHODID_WRITE)))
          .build();
    }
  }

  public static final class WriteInputStub extends io.grpc.stub.AbstractAsyncStub<WriteInputStub> {
    private WriteInputStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called when an option such as a deadline is changed on the stub; a new stub is returned and
     * the current one is left unchanged.
     */
    @java.lang.Override
    protected WriteInputStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new WriteInputStub(channel, callOptions);
    }

    /**
     * Returns at once; the response or error arrives later through responseObserver.
     */
    public void write(WriteInputOuterClass.WriteInputRequest request,
        io.grpc.stub.StreamObserver<WriteInputOuterClass.WriteInputResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getWriteMethod(), getCallOptions()), request, responseObserver);
    }
  }

  public static final class WriteInputBlockingStub extends io.grpc.stub.AbstractBlockingStub<WriteInputBlockingStub> {
    private WriteInputBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected WriteInputBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new WriteInputBlockingStub(channel, callOptions);
    }

    /**
     * Blocks the calling thread until the server replies; a failed call is thrown as a
     * StatusRuntimeException.
     */
    public WriteInputOuterClass.WriteInputResponse write(WriteInputOuterClass.WriteInputRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getWriteMethod(), getCallOptions(), request);
    }
  }

  public static final class WriteInputFutureStub extends io.grpc.stub.AbstractFutureStub<WriteInputFutureStub> {
    private WriteInputFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected WriteInputFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new WriteInputFutureStub(channel, callOptions);
    }

    /**
     * The returned future completes with the response, or fails with the call's status.
     */
    public com.google.common.util.concurrent.ListenableFuture<WriteInputOuterClass.WriteInputResponse> write(
        WriteInputOuterClass.WriteInputRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getWriteMethod(), getCallOptions()), request);
    }
  }

  /**
   * The only method id; invoke() switches on it to find the handler, so new RPCs would each need
   * their own id.
   */
  private static final int METHODID_WRITE = 0;

  /**
   * Implements all four call shapes so one handler type can serve any method, but bindService
   * wraps it with asyncUnaryCall only, so just the unary invoke() is used.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final WriteInputImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(WriteInputImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_WRITE:
          serviceImpl.write((WriteInputOuterClass.WriteInputRequest) request,
              (io.grpc.stub.StreamObserver<WriteInputOuterClass.WriteInputResponse>) responseObserver);
          break;
        default:
          // Only reached if a handler was built with an id that has no case.
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The service has no streaming methods, so this switch has no cases and any call throws.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Supplies the protobuf descriptors for the schema, for example for reflection services.
   */
  private static abstract class WriteInputBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    WriteInputBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return WriteInputOuterClass.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // "WriteInput" must match the service name in the proto file, or this lookup finds nothing.
      return getFileDescriptor().findServiceByName("WriteInput");
    }
  }

  private static final class WriteInputFileDescriptorSupplier
      extends WriteInputBaseDescriptorSupplier {
    WriteInputFileDescriptorSupplier() {}
  }

  private static final class WriteInputMethodDescriptorSupplier
      extends WriteInputBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    WriteInputMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Looks up the method named at construction, "Write" in getWriteMethod(), inside the
      // WriteInput service.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached with the same double-checked pattern as the method descriptor.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      // getWriteMethod() is called while this lock is held and takes the same class lock; Java
      // locks are reentrant, so this does not deadlock.
      synchronized (WriteInputGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Registers the one method descriptor; bindService passes this descriptor to the server
          // builder, which checks the registered methods against it.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new WriteInputFileDescriptorSupplier())
              .addMethod(getWriteMethod())
              .build();
        }
      }
    }
    return result;
  }
}
