/*
 * The request type that BaseRequest.build() casts to, so that it always sends a GET.
 */
package app.http.request;

public class GetRequest extends BaseRequest<GetRequest> {

    public GetRequest(String url) {
       super(url);
    }

}
